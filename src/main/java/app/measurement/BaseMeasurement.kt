/*
 * Turns each call of the platform measurement manager into a suspend function. Each override
 * copies the fields of the matching data class into the platform builder, then outcome waits for
 * the manager's OutcomeReceiver. The caller stays suspended until the receiver is called, so the
 * manager has to answer once for every call. Results come back typed as Any, and refusals come
 * back as the exception the receiver got, which the measurement test catches as
 * IllegalArgumentException for a plain http trigger.
 */
package app.measurement

import android.adservices.measurement.MeasurementManager
import android.adservices.measurement.SourceRegistrationRequest
import android.adservices.measurement.WebSourceRegistrationRequest
import android.adservices.measurement.WebTriggerRegistrationRequest
import android.net.Uri
import android.os.OutcomeReceiver
import android.view.InputEvent
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import android.adservices.measurement.DeletionRequest as PlatformDeletionRequest

/**
 * Backs every call with the platform manager: our request becomes the platform's, and the
 * receiver's result, or its error thrown, is the call's outcome.
 */
abstract class BaseMeasurement(private val manager: MeasurementManager) : MeasurementService() {

    /**
     * The status Int, such as MEASUREMENT_API_STATE_ENABLED, comes back boxed as Any.
     */
    override suspend fun getMeasurementApiStatus(): Any =
        outcome<Int> { executor, receiver -> manager.getMeasurementApiStatus(executor, receiver) }

    override suspend fun registerSource(request: SourceRegistration): Any {
        // A null inputEvent is handed to the builder as it is.
        val platformRequest = SourceRegistrationRequest.Builder(request.registrationUris)
            .setInputEvent(request.inputEvent)
            .build()
        // The platform receiver's result type is Object, hence outcome<Any>.
        return outcome<Any> { executor, receiver -> manager.registerSource(platformRequest, executor, receiver) }
    }

    override suspend fun registerTrigger(trigger: Uri): Any =
        outcome<Any> { executor, receiver -> manager.registerTrigger(trigger, executor, receiver) }

    override suspend fun registerWebSource(request: WebSourceRegistration): Any {
        // Null destinations pass through unchanged; the builder is left to decide whether the
        // combination is valid.
        val platformRequest = WebSourceRegistrationRequest.Builder(request.sourceParams, request.topOriginUri)
            .setInputEvent(request.inputEvent)
            .setAppDestination(request.appDestination)
            .setWebDestination(request.webDestination)
            .setVerifiedDestination(request.verifiedDestination)
            .build()
        return outcome<Any> { executor, receiver -> manager.registerWebSource(platformRequest, executor, receiver) }
    }

    override suspend fun registerWebTrigger(request: WebTriggerRegistration): Any {
        val platformRequest = WebTriggerRegistrationRequest.Builder(request.triggerParams, request.destination).build()
        return outcome<Any> { executor, receiver -> manager.registerWebTrigger(platformRequest, executor, receiver) }
    }

    override suspend fun deleteRegistrations(request: DeletionRequest): Any {
        // Each field is copied one to one. The default DeletionRequest spans Instant.MIN to
        // Instant.MAX and filters on no URIs.
        val platformRequest = PlatformDeletionRequest.Builder()
            .setDeletionMode(request.deletionMode)
            .setMatchBehavior(request.matchBehavior)
            .setStart(request.start)
            .setEnd(request.end)
            .setOriginUris(request.originUris)
            .setDomainUris(request.domainUris)
            .build()
        return outcome<Any> { executor, receiver -> manager.deleteRegistrations(platformRequest, executor, receiver) }
    }

    /**
     * This uses the manager's overload that takes a single Uri and InputEvent, both of which may
     * be null here, and builds no request object.
     */
    override suspend fun registerSourceFromEvent(attributionSource: Uri?, inputEvent: InputEvent?): Any =
        outcome<Any> { executor, receiver -> manager.registerSource(attributionSource, inputEvent, executor, receiver) }

    /** Runs [call] with a direct executor and a receiver that resumes with its result or throws its error. */
    private suspend fun <T : Any> outcome(call: (Executor, OutcomeReceiver<T, Exception>) -> Unit): Any =
        suspendCoroutine { continuation ->
            call(Executor { it.run() }, object : OutcomeReceiver<T, Exception> {
                // The direct executor runs the receiver on whatever thread the manager reports
                // from. If call throws before the receiver fires, that exception leaves
                // suspendCoroutine directly. A second receiver call would make resume throw
                // IllegalStateException.
                override fun onResult(result: T) = continuation.resume(result)

                override fun onError(error: Exception) = continuation.resumeWithException(error)
            })
        }
}
