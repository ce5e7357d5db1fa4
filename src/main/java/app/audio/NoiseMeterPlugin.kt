/*
 * Connects a Flutter method channel named "noise_meter" to a NoiseRecorder and to the device's
 * list of audio inputs. Attaching creates the channel, keeps the application context and builds
 * the recorder with callbacks that send decibel and spectrum readings back over that same channel.
 * Detaching clears the attached flag, releases the recorder and unhooks the handler. Incoming
 * calls either parse start arguments and start or stop the recorder, or describe the input devices
 * as maps with name, uid and type keys.
 */
package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

@Suppress("MaxLineLength")
internal class NoiseMeterPlugin : FlutterPlugin, MethodCallHandler {
    private var channel:          MethodChannel?          = null
    private var recorder:         NoiseRecorder?          = null
    private var context:          Context?                = null
    /**
     * Checked by sendDecibel and sendSpectrum before each invokeMethod, so readings still queued
     * when onDetachedFromEngine runs are dropped instead of sent.
     */
    @Volatile private var attached = false

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        val ch = MethodChannel(binding.binaryMessenger, "noise_meter")
        channel = ch
        ch.setMethodCallHandler(this)
        context = binding.applicationContext
        attached = true
        // The callbacks capture the local ch, not the channel field, so nulling the field on
        // detach does not affect them; only the attached flag gates them.
        recorder = NoiseRecorder(binding.applicationContext).apply {
            setCallbacks(
                { db -> sendDecibel(this@NoiseMeterPlugin, ch, db) },
                { spectrum -> sendSpectrum(this@NoiseMeterPlugin, ch, spectrum) },
            )
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Cleared before release so that readings posted to the main thread in the meantime
        // already see the plugin as detached.
        attached = false
        recorder?.release()
        recorder = null
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setupEngine"     -> {
                result.success(true)
            }
            "startMeasuring"  -> {
                val rawArgs   = call.arguments
                val bands: FloatArray?

                val responseMs = when (rawArgs) {
                    is Map<*, *> -> {
                        bands = (rawArgs["frequencies"] as? List<*>)
                            ?.mapNotNull { (it as? Number)?.toFloat() }
                            ?.toFloatArray()
                        (rawArgs["responseTimeMs"] as? Number)?.toInt()
                    }
                    is List<*> -> {
                        bands = rawArgs.mapNotNull { (it as? Number)?.toFloat() }.toFloatArray()
                        null
                    }
                    else -> {
                        // Any other argument clears the bands, so the recorder falls back to its
                        // default spectrum layout.
                        bands = null
                        null
                    }
                }
                // Bands are set before start so the worker uses them from its first frame. If the
                // recorder is already running, start returns true without taking the new response
                // time, and only the bands change.
                recorder?.setBands(bands)
                val started = recorder?.start(responseMs) ?: false
                if (started) result.success(null)
                else result.error("START_ERROR", "Failed to start measuring", null)
            }
            "stopMeasuring"   -> {
                recorder?.stopRecording()
                result.success(null)
            }
            "getAudioInputs"  -> result.success(listAudioInputs())
            "setAudioInput"   -> {
                val uid = call.argument<String>("uid")
                // Only whether a uid string was supplied decides the reply.
                result.success(uid != null)
            }
            else              -> result.notImplemented()
        }
    }

    private fun listAudioInputs(): List<Map<String, String>> {
        // Without a context the result is an empty list, and the built-in fallback entry below is
        // not added.
        val ctx = context ?: return emptyList()
        val manager =
            ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var micCounter = 0

        // Devices keep the manager's order. With two built-in mics and a wired headset listed in
        // that order, the names are "Built-in Microphone", "Built-in Microphone 2" and "Wired
        // Headset Mic", because the pre-increment makes the first built-in mic number 1.
        return manager.getDevices(AudioManager.GET_DEVICES_INPUTS).mapNotNull { device ->

            when {
                device.type == AudioDeviceInfo.TYPE_TELEPHONY           -> {
                    null
                }
                else -> mapOf(
                    // only built-in microphones are numbered
                    "name" to device.friendlyName(if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) ++micCounter else micCounter),
                    "uid"  to device.id.toString(),
                    "type" to device.semanticType(),
                )
            }
        }.ifEmpty {

            // Used only when every reported input was a telephony device or none was reported;
            // "default" is not a device id.
            listOf(mapOf("name" to "Built-in Microphone", "uid" to "default", "type" to "MicrophoneBuiltIn"))
        }
    }

    /**
     * The product name is read only on API 28 and later, and an empty value or the literal text
     * "null" falls back to the fixed label.
     */
    private fun AudioDeviceInfo.friendlyName(micIndex: Int) = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC       -> if (micIndex == 1) "Built-in Microphone" else "Built-in Microphone $micIndex"
        AudioDeviceInfo.TYPE_WIRED_HEADSET     -> "Wired Headset Mic"
        AudioDeviceInfo.TYPE_USB_HEADSET       -> "USB Headset Mic"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO     -> {
            val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) productName?.toString() else null
            n?.takeIf { it.isNotEmpty() && it != "null" }?.let { "BT: $it" } ?: "Bluetooth Mic"
        }
        AudioDeviceInfo.TYPE_USB_DEVICE        -> {
            val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) productName?.toString() else null
            n?.takeIf { it.isNotEmpty() && it != "null" }?.let { "USB: $it" } ?: "USB Microphone"
        }
        else                       -> {
            val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) productName?.toString() else null
            n?.takeIf { it.isNotEmpty() && it != "null" } ?: "Input Device"
        }
    }

    /**
     * Bluetooth A2DP gets its own type string here but no case in friendlyName, so it is named
     * through the product-name branch.
     */
    private fun AudioDeviceInfo.semanticType() = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC       -> "MicrophoneBuiltIn"
        AudioDeviceInfo.TYPE_WIRED_HEADSET     -> "WiredHeadset"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO     -> "BluetoothSCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP    -> "BluetoothA2DP"
        AudioDeviceInfo.TYPE_USB_HEADSET       -> "USBHeadset"
        AudioDeviceInfo.TYPE_USB_DEVICE        -> "USBDevice"
        else                       -> "Unknown"
    }

    /**
     * The helpers take the plugin explicitly so they can read its attached flag from the recorder
     * callbacks.
     */
    private companion object {
        private fun sendDecibel(plugin: NoiseMeterPlugin, channel: MethodChannel, db: Double) {
            if (plugin.attached) channel.invokeMethod("onDecibelUpdate", db)
        }

        private fun sendSpectrum(plugin: NoiseMeterPlugin, channel: MethodChannel, spectrum: FloatArray) {
            if (plugin.attached) channel.invokeMethod("onSpectrumUpdate", spectrum)
        }
    }
}
