/*
 * Drives the device vibrator from a method channel named "vibration". Stop, start and the two
 * control calls manage a continuous vibration made of one 30-second one-shot, whose amplitude
 * comes from the stored intensity and sharpness. Any other method name plays a short heavy click,
 * or a 50 ms pulse on older APIs, and replies "vibration". The vibrating, lastAmplitude and
 * lastVibrateTime fields let vibrate() skip re-issuing the effect unless it is forced, not yet
 * running, or changed enough, and stopVibration cancels the effect and resets the first two.
 */
package app.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import kotlin.math.abs

internal class VibrationPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    /**
     * Stays null if the service lookup threw. Every use goes through a null check, so calls still
     * reply without vibrating.
     */
    private var vibrator: Vibrator? = null
    private var vibrating: Boolean = false
    /**
     * -1 lies outside the 1–255 range that vibrate() computes.
     */
    private var lastAmplitude: Int = -1
    private var lastVibrateTime: Long = 0
    private var intensity: Float = 0.5f
    private var sharpness: Float = 0.5f

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        channel = MethodChannel(
            binding.binaryMessenger,
            "vibration",
        ).apply { setMethodCallHandler(this@VibrationPlugin) }

        val context = binding.applicationContext
        try {
            // API 31 and later obtain the vibrator through VibratorManager.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                manager.defaultVibrator
            }
            else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        }
        catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        stopVibration()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "stop", "stopBack" -> {
                    // "stop" and "stopBack" behave the same way.
                    stopVibration()
                    result.success(null)
                    return
                }
                "startBack" -> {
                    // Forced, so it re-issues the one-shot even while running and restarts the
                    // 30-second window.
                    vibrate(force = true)
                    result.success(null)
                    return
                }
                "intensityControl" -> {
                    // A missing or non-numeric value becomes 0.5, and 1.7 is clamped to 1.0. The
                    // unforced vibrate() also starts vibrating if nothing is running.
                    val value = (call.argument<Any>("intensity") as? Number)?.toFloat() ?: 0.5f
                    intensity = value.coerceIn(0f, 1f)
                    vibrate()
                    result.success(null)
                    return
                }
                "sharpnessControl" -> {
                    val value = (call.argument<Any>("sharpness") as? Number)?.toFloat() ?: 0.5f
                    sharpness = value.coerceIn(0f, 1f)
                    vibrate()
                    result.success(null)
                    return
                }
                else -> {}
            }
            // Reached only by method names not matched above.
            vibrator?.let { current ->
                if (current.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
                            current.vibrate(effect)
                        }
                        catch (exception: Exception) {
                            // If the predefined effect throws, a 50 ms one-shot at default
                            // amplitude is played instead.
                            current.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        current.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    else {
                        @Suppress("DEPRECATION")
                        current.vibrate(50L)
                    }
                }
            }
            result.success("vibration")
        }
        catch (exception: Exception) {
            exception.printStackTrace()
            // Replies with success even after an exception, so the Dart side never receives an
            // error from this channel.
            result.success("vibration")
        }
    }

    private fun vibrate(force: Boolean = false) {
        vibrator?.let { current ->
            try {
                if (!current.hasVibrator()) return
                val now = System.currentTimeMillis()
                // The 30 s one-shot has ended on its own by now.
                if (now - lastVibrateTime >= 30000L) vibrating = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (current.hasAmplitudeControl()) {
                        // sharpness scales the amplitude between 15% and 100% of the intensity
                        val computed = (intensity * (sharpness * 0.85f + 0.15f) * 255).toInt().coerceIn(1, 255)
                        // Intensity 0.5 and sharpness 0.5 give 0.5 × 0.575 × 255 ≈ 73. Intensity 0
                        // computes to 0 and is raised to 1.
                        val timeSinceLast = now - lastVibrateTime
                        val delta = abs(computed - lastAmplitude)
                        // While running, a new amplitude is applied only if more than 25 ms have
                        // passed and the change exceeds 6 steps, so a move from 73 to 78 is
                        // skipped.
                        if (force || !vibrating || (timeSinceLast > 25 && delta > 6)) {
                            // long one-shot, ended by stopVibration() or after 30 s
                            current.vibrate(VibrationEffect.createOneShot(30000L, computed))
                            vibrating = true
                            lastAmplitude = computed
                            // Each re-issue restarts the 30-second count used by the reset check
                            // above.
                            lastVibrateTime = now
                        }
                    }
                    else {
                        // Without amplitude control, intensity and sharpness have no effect, and
                        // only starting or forcing issues the effect.
                        if (force || !vibrating) {
                            current.vibrate(VibrationEffect.createOneShot(30000L, VibrationEffect.DEFAULT_AMPLITUDE))
                            vibrating = true
                            lastVibrateTime = now
                        }
                    }
                }
                else {
                    if (force || !vibrating) {
                        @Suppress("DEPRECATION")
                        current.vibrate(30000L)
                        vibrating = true
                        lastVibrateTime = now
                    }
                }
            }
            catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    private fun stopVibration() {
        try {
            vibrator?.cancel()
            // lastVibrateTime is left as it is. Clearing vibrating is enough for the next
            // vibrate() to issue a fresh one-shot.
            vibrating = false
            lastAmplitude = -1
        }
        catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
