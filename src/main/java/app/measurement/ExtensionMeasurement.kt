package app.measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context

/**
 * Gets the manager via MeasurementManager.get. create() uses this class when extensionVersionS is
 * at least 9.
 */
class ExtensionMeasurement(context: Context) :
    BaseMeasurement(MeasurementManager.get(context))
