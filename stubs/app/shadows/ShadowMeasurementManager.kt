// Stand-in for Android's AdServices measurement service (an ad service, not rebuilt here): a
// Robolectric shadow of MeasurementManager for the calls that BaseMeasurement makes. Like the
// device's one service, it keeps every registration of the process, removes those a deletion
// matches, answers the API status, and hands each answer to the receiver on the given executor.
package app.shadows

import android.adservices.measurement.DeletionRequest
import android.adservices.measurement.MeasurementManager
import android.adservices.measurement.SourceRegistrationRequest
import android.adservices.measurement.WebSourceRegistrationRequest
import android.adservices.measurement.WebTriggerRegistrationRequest
import android.net.Uri
import android.os.OutcomeReceiver
import android.view.InputEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Instant
import java.util.concurrent.Executor

@Implements(MeasurementManager::class)
class ShadowMeasurementManager {

    /** One registered source or trigger: its kind, its registration URI and the platform request. */
    data class Registration(val kind: String, val uri: Uri, val request: Any?, val time: Instant = Instant.now())

    /**
     * Always answers enabled, while the device's service reports whether measurement is enabled or
     * disabled there.
     */
    @Implementation
    protected fun getMeasurementApiStatus(executor: Executor, callback: OutcomeReceiver<Int, Exception>) =
        executor.execute { callback.onResult(MeasurementManager.MEASUREMENT_API_STATE_ENABLED) }

    @Implementation
    protected fun registerSource(attributionSource: Uri?, inputEvent: InputEvent?, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        register(executor, callback, listOf(Registration("source", attributionSource ?: Uri.EMPTY, inputEvent)))

    @Implementation
    protected fun registerSource(request: SourceRegistrationRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        register(executor, callback, request.registrationUris.map { Registration("source", it, request) })

    @Implementation
    protected fun registerTrigger(trigger: Uri, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        register(executor, callback, listOf(Registration("trigger", trigger, null)))

    @Implementation
    protected fun registerWebSource(request: WebSourceRegistrationRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        register(executor, callback, request.sourceParams.map { Registration("web source", it.registrationUri, request) })

    @Implementation
    protected fun registerWebTrigger(request: WebTriggerRegistrationRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        register(executor, callback, request.triggerParams.map { Registration("web trigger", it.registrationUri, request) })

    /**
     * Removes the registrations made between start and end that the request's origins or domains
     * match (all of them when it names none); with MATCH_BEHAVIOR_PRESERVE, those it does not match.
     */
    @Implementation
    protected fun deleteRegistrations(request: DeletionRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) {
        val origins = request.originUris.map { "${it.scheme}://${it.host}" }
        val domains = request.domainUris.mapNotNull { it.host }
        synchronized(stored) {
            stored.removeAll { registration ->
                val host = registration.uri.host ?: ""
                val named = "${registration.uri.scheme}://$host" in origins || domains.any { host == it || host.endsWith(".$it") }
                val matched = if (request.matchBehavior == DeletionRequest.MATCH_BEHAVIOR_PRESERVE) !named else named || (origins.isEmpty() && domains.isEmpty())
                matched && !registration.time.isBefore(request.start) && !registration.time.isAfter(request.end)
            }
        }
        executor.execute { callback.onResult(Any()) }
    }

    /** The service takes only https registration URIs; any other fails the whole call. */
    private fun register(executor: Executor, callback: OutcomeReceiver<Any, Exception>, registrations: List<Registration>) {
        val refused = registrations.firstOrNull { it.uri.scheme != "https" }
        if (refused != null) {
            executor.execute { callback.onError(IllegalArgumentException("registration URI must use https: ${refused.uri}")) }
            return
        }
        synchronized(stored) { stored += registrations }
        executor.execute { callback.onResult(Any()) }
    }

    companion object {
        private val stored = mutableListOf<Registration>()

        /** What the service holds now. */
        @JvmStatic
        val registrations: List<Registration>
            get() = synchronized(stored) { stored.toList() }
    }
}
