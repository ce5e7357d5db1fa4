/*
 * Declares the suspending measurement operations and picks an implementation at runtime. create
 * returns PlatformMeasurement when adServicesExtensionVersion is at least 5. Failing that, it
 * loads ExtensionMeasurement through ExtensionLoader when extensionVersionS is at least 9.
 * Otherwise it returns null.
 */
package app.measurement

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.InputEvent
import app.adservices.AdServicesInfo
import app.adservices.ExtensionLoader

abstract class MeasurementService {

    suspend abstract fun getMeasurementApiStatus(): Any

    suspend abstract fun registerSource(request: SourceRegistration): Any

    suspend abstract fun registerTrigger(trigger: Uri): Any

    suspend abstract fun registerWebSource(request: WebSourceRegistration): Any

    suspend abstract fun registerWebTrigger(request: WebTriggerRegistration): Any

    suspend abstract fun deleteRegistrations(request: DeletionRequest): Any

    suspend abstract fun registerSourceFromEvent(attributionSource: Uri?, inputEvent: InputEvent?): Any

    companion object {
        fun create(context: Context): MeasurementService? {
            // adServicesExtensionVersion is called once here for the log and again for the check.
            Log.d("MeasurementManager", "AdServicesInfo.version=${AdServicesInfo.adServicesExtensionVersion()}")
            // The AdServices check runs first, so a device that meets both version conditions gets
            // PlatformMeasurement.
            return if (AdServicesInfo.adServicesExtensionVersion() >= 5) {
                PlatformMeasurement(context)
            } else if (AdServicesInfo.extensionVersionS() >= 9) {
                // The loader's result is returned as is.
                ExtensionLoader.load(context, "MeasurementManager") {
                    ExtensionMeasurement(context)
                }
            } else {
                // Callers must handle null, which means neither version condition held.
                null
            }
        }
    }
}
