/*
 * Test helpers that stand in for the Flutter app's Dart side. They send method calls into an
 * engine's platform channels, record the calls the platform sends back, and pump the Robolectric
 * main looper so that replies and events posted there arrive. A Reply holds whatever the platform
 * answered, and listen returns a live list.
 */
package app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** The Dart side's answer to one call: what the platform replied with. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    /**
     * Only the error code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
    override fun notImplemented() { notImplemented = true }
}

/** Sends a method call on [channel] from the Dart side of this engine, as the Flutter app does. */
fun FlutterEngine.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { MethodChannel(dartMessenger, channel).invokeMethod(method, arguments, it) }

/** Listens on [channel] on the Dart side; the list fills with the calls the platform sends. */
fun FlutterEngine.listen(channel: String): MutableList<MethodCall> =
    mutableListOf<MethodCall>().also { calls ->
        MethodChannel(dartMessenger, channel).setMethodCallHandler { call, result -> calls += call; result.success(null) }
    }

/** Runs what was posted to the main looper until [done], at most [millis]. */
fun idleUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    // Example: idleUntil(200) { false } runs about 20 rounds of idling and sleeping, then returns
    // false.
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // The final check makes the result true only when the condition held, not merely when time ran
    // out.
    return done()
}
