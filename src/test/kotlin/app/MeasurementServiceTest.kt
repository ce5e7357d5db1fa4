/*
 * Exercises MeasurementService.create and the registration calls under Robolectric. It fakes the
 * SDK extension versions by writing static fields of SdkExtensions and checks results through
 * ShadowMeasurementManager's record of registrations. The versions set decide which service create
 * returns, and resetVersions puts both back to 0 after each test, so no test starts from another's
 * values.
 */
package app

import android.adservices.measurement.MeasurementManager
import android.adservices.measurement.WebSourceParams
import android.adservices.measurement.WebSourceRegistrationRequest
import android.adservices.measurement.WebTriggerParams
import android.net.Uri
import android.os.ext.SdkExtensions
import app.measurement.DeletionRequest
import app.measurement.ExtensionMeasurement
import app.measurement.MeasurementService
import app.measurement.PlatformMeasurement
import app.measurement.SourceRegistration
import app.measurement.WebSourceRegistration
import app.measurement.WebTriggerRegistration
import app.shadows.ShadowMeasurementManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MeasurementServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun versions(adServices: Int, s: Int) {
        // The field names are passed as strings, so a renamed field shows up only when this runs.
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "AD_SERVICES_EXTENSION_INT", adServices)
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "S_EXTENSION_INT", s)
    }

    @After
    fun resetVersions() = versions(0, 0)

    @Test
    fun createPicksTheServiceByTheAdServicesVersions() {
        versions(5, 0)
        // AD_SERVICES version 5 alone is expected to select the platform service.
        assertTrue(MeasurementService.create(context) is PlatformMeasurement)
        versions(4, 9)
        // At AD_SERVICES 4, an S extension of 9 is expected to select the extension service, and 8
        // to give none.
        assertTrue(MeasurementService.create(context) is ExtensionMeasurement)
        versions(4, 8)
        assertNull(MeasurementService.create(context))
    }

    @Test
    fun registrationsReachThePlatformAndDeletionRemovesThem() = runBlocking {
        versions(5, 0)
        val service = MeasurementService.create(context)!!
        // Clears registrations left from earlier work, so the record below starts empty.
        service.deleteRegistrations(DeletionRequest())
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_ENABLED, service.getMeasurementApiStatus())

        val ad = Uri.parse("https://ads.example.com/source")
        service.registerSource(SourceRegistration(listOf(ad)))
        service.registerTrigger(Uri.parse("https://shop.example.org/trigger"))
        service.registerSourceFromEvent(Uri.parse("https://ads.example.com/event"), null)
        val webSource = WebSourceParams.Builder(Uri.parse("https://web.example.net/source")).build()
        service.registerWebSource(WebSourceRegistration(listOf(webSource), Uri.parse("https://top.example.net"), appDestination = Uri.parse("android-app://app.android")))
        service.registerWebTrigger(WebTriggerRegistration(listOf(WebTriggerParams.Builder(Uri.parse("https://web.example.net/trigger")).build()), Uri.parse("https://dest.example.net")))

        val registered = ShadowMeasurementManager.registrations
        // The record keeps call order, and registerSourceFromEvent is recorded as a "source".
        assertEquals(listOf("source", "trigger", "source", "web source", "web trigger"), registered.map { it.kind })
        assertEquals(ad, registered[0].uri)
        // Checks that the app destination passed into WebSourceRegistration reaches the platform
        // request.
        assertEquals(Uri.parse("android-app://app.android"), (registered[3].request as WebSourceRegistrationRequest).appDestination)

        service.deleteRegistrations(DeletionRequest(domainUris = listOf(Uri.parse("https://example.com"))))
        // The domain deletion is expected to remove both source registrations and keep the
        // trigger, web source and web trigger.
        assertEquals(listOf("trigger", "web source", "web trigger"), ShadowMeasurementManager.registrations.map { it.kind })
        service.deleteRegistrations(DeletionRequest())
        assertEquals(emptyList<Any>(), ShadowMeasurementManager.registrations)

        try {
            // A plain http trigger is expected to be refused: the error reaches the caller as
            // IllegalArgumentException through outcome, and nothing is recorded.
            service.registerTrigger(Uri.parse("http://shop.example.org/trigger"))
            fail("a refused registration must throw")
        } catch (expected: IllegalArgumentException) {
            assertTrue(ShadowMeasurementManager.registrations.isEmpty())
        }
    }
}
