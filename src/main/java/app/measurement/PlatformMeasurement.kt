package app.measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context

/**
 * Gets MeasurementManager via getSystemService. create() uses this class only when
 * adServicesExtensionVersion is at least 5.
 */
class PlatformMeasurement(context: Context) :
    BaseMeasurement(
        context.getSystemService(
            MeasurementManager::class.java
        )
    )
