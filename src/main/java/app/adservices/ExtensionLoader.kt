/*
 * Runs a factory and turns a NoClassDefFoundError from it into a logged warning and a null result;
 * any other error or exception the factory throws still reaches the caller.
 */
package app.adservices

import android.content.Context
import android.util.Log

object ExtensionLoader {

    /** What [make] gives, or null, logged under [name], when the device lacks the classes it needs. */
    fun <T> load(@Suppress("UNUSED_PARAMETER") context: Context, name: String, make: () -> T): T? =
        try {
            make()
        } catch (error: NoClassDefFoundError) {
            Log.w("ExtensionLoader", "$name is not available on this device", error)
            null
        }
}
