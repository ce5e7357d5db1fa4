/*
 * Reports two SDK extension versions, answering 0 where the running release predates the lookup,
 * so a caller can compare the numbers without checking the release itself.
 */
package app.adservices

import android.os.Build
import android.os.ext.SdkExtensions

object AdServicesInfo {

    /** The AD_SERVICES SDK extension version, or 0 before R. */
    fun adServicesExtensionVersion(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) else 0

    /** The S SDK extension version, or 0 before S. */
    fun extensionVersionS(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) else 0
}
