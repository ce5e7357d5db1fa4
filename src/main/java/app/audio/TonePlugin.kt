/*
 * Exposes a ToneGenerator to Flutter over the "tone" method channel. onAttachedToEngine creates
 * the channel and the generator, then gives the generator the application context and the device
 * output sample rate. onMethodCall maps each method name and its arguments to a setter on the
 * generator and replies with a text message. onDetachedFromEngine removes the handler and releases
 * the generator. Waveform, tone, volume and balance each also have a method ending in 2 that calls
 * the matching second setter.
 */
package app.audio

import android.content.Context
import android.media.AudioManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class TonePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so it depends on attach
     * having run first.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null before attach and after detach; calls made then reach no generator through ?. but still
     * reply with success.
     */
    private var tone: ToneGenerator? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "tone")
        channel.setMethodCallHandler(this)

        context = binding.applicationContext
        // The context and sample rate are applied only when context is non-null; the generator is
        // stored either way.
        tone = ToneGenerator().also {
            context?.let { ctx ->
                it.setContext(ctx)
                val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Returns a string or null; a missing or non-numeric value falls back to 48000,
                // while "44100" gives 44100.
                val nativeRate = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                val sampleRate = nativeRate?.toIntOrNull() ?: 48000
                it.setSampleRate(sampleRate)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        tone?.release()
        // Clearing the field turns later channel calls into no-ops on the released generator.
        tone = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "play" -> {
                tone?.play()
                result.success("Playing")
            }
            "stop" -> {
                tone?.stop()
                result.success("Stopped")
            }
            "waveControl" -> {
                // A missing argument gives "sine", and unknown names also map to SINE. The reply
                // still echoes the raw string, so "foo" answers "Wave set to foo" while SINE is
                // used.
                val waveStr = call.argument<String>("waveForm") ?: "sine"
                val waveForm = when (waveStr.lowercase()) {
                    "sine" -> ToneGenerator.Waveform.SINE
                    "square" -> ToneGenerator.Waveform.SQUARE
                    "sawtooth" -> ToneGenerator.Waveform.SAWTOOTH
                    "triangle" -> ToneGenerator.Waveform.TRIANGLE
                    "tooth" -> ToneGenerator.Waveform.TOOTH
                    "click" -> ToneGenerator.Waveform.CLICK
                    else -> ToneGenerator.Waveform.SINE
                }
                tone?.setWaveform(waveForm)
                result.success("Wave set to $waveStr")
            }
            "waveControl2" -> {
                val waveStr = call.argument<String>("waveForm") ?: "sine"
                val waveForm = when (waveStr.lowercase()) {
                    "sine" -> ToneGenerator.Waveform.SINE
                    "square" -> ToneGenerator.Waveform.SQUARE
                    "sawtooth" -> ToneGenerator.Waveform.SAWTOOTH
                    "triangle" -> ToneGenerator.Waveform.TRIANGLE
                    "tooth" -> ToneGenerator.Waveform.TOOTH
                    "click" -> ToneGenerator.Waveform.CLICK
                    else -> ToneGenerator.Waveform.SINE
                }
                tone?.setWaveform2(waveForm)
                result.success("Wave2 set to $waveStr")
            }
            "toneControl" -> {
                // A missing "tone" argument gives 440.0.
                val freq = call.argument<Double>("tone") ?: 440.0
                tone?.setTone(freq)
                result.success("Tone set to $freq")
            }
            "toneControl2" -> {
                val freq = call.argument<Double>("tone") ?: 440.0
                tone?.setTone2(freq)
                result.success("Tone2 set to $freq")
            }
            "volumeControl" -> {
                val volume = call.argument<Double>("volume") ?: 1.0
                tone?.setVolume(volume)
                result.success("Volume set to $volume")
            }
            "volumeControl2" -> {
                // Unlike volumeControl, which defaults to 1.0, a missing argument here gives 0.0.
                val volume = call.argument<Double>("volume") ?: 0.0
                tone?.setVolume2(volume)
                result.success("Volume2 set to $volume")
            }
            "balanceControl" -> {
                val value = call.argument<Any>("balance")
                // Any Number is accepted and truncated, so 2.7 becomes 2. A missing or non-numeric
                // value becomes index 1.
                val index = (value as? Number)?.toDouble()?.toInt() ?: 1

                // Index 0 gives -1.0, 1 gives 0.0 and 2 gives 1.0. Any other index also gives 0.0.
                val balance = when (index) {
                    0 -> -1.0
                    1 -> 0.0
                    2 -> 1.0
                    else -> 0.0
                }
                tone?.setBalance(balance)
                result.success("Balance set to $balance")
            }
            "balanceControl2" -> {
                val value = call.argument<Any>("balance")
                val index = (value as? Number)?.toDouble()?.toInt() ?: 1
                val balance = when (index) {
                    0 -> -1.0
                    1 -> 0.0
                    2 -> 1.0
                    else -> 0.0
                }
                tone?.setBalance2(balance)
                result.success("Balance2 set to $balance")
            }
            "noiseControl" -> {
                // The default "no_noise" and any unrecognised name fall to OFF.
                val typeStr = call.argument<String>("noise") ?: "no_noise"
                val noiseType = when (typeStr.lowercase()) {
                    "white" -> ToneGenerator.NoiseType.WHITE
                    "pink" -> ToneGenerator.NoiseType.PINK
                    "brown" -> ToneGenerator.NoiseType.BROWN
                    "violet" -> ToneGenerator.NoiseType.VIOLET
                    "blue" -> ToneGenerator.NoiseType.BLUE
                    "grey" -> ToneGenerator.NoiseType.GREY
                    else -> ToneGenerator.NoiseType.OFF
                }
                tone?.setNoise(noiseType)
                result.success("Noise set to $typeStr")
            }
            "setOutputDevice" -> {
                val type = call.argument<String>("type") ?: "none"
                // The type string is passed through unchanged; a missing argument gives "none".
                tone?.setOutputDevice(type)
                result.success("Output device set to $type")
            }
            "swingControl" -> {
                val status = call.argument<Boolean>("status") ?: false
                tone?.setSwing(status)
                result.success("Swing set to $status")
            }
            "swingSpeedControl" -> {
                // A missing speed or amplitude gives 0.0.
                val speed = call.argument<Double>("speed") ?: 0.0
                tone?.setSwingSpeed(speed)
                result.success("Swing speed set to $speed")
            }
            "swingAmplitudeControl" -> {
                val amplitude = call.argument<Double>("amplitude") ?: 0.0
                tone?.setSwingAmplitude(amplitude)
                result.success("Swing amplitude set to $amplitude")
            }
            else -> result.notImplemented()
        }
    }
}
