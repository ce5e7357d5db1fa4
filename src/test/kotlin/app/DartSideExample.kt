/*
 * Walks the Dart side of the whole app as a script rather than as a set of assertions. It starts
 * MainActivity, calls each channel in turn through the local call helper, feeds the microphone a
 * synthetic tone, listens to the audio the tone channel writes, and prints every answer. Nothing
 * is asserted, so the run fails only if a call throws or a !! meets null.
 */
package app

import app.audio.DeviceInfoPlugin
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.PI
import kotlin.math.sin

/**
 * The README's example: plays the Dart side of the app against MainActivity under Robolectric and
 * prints every reply and event. Run it with `mvn -q test -Dtest=DartSideExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {

    /**
     * Float arrays print to one decimal, and maps are formatted recursively, so nested values stay
     * readable.
     */
    private fun show(value: Any?): String = when (value) {
        is FloatArray -> value.joinToString(prefix = "[", postfix = "]") { "%.1f".format(it) }
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = activity.get().flutterEngine
        fun call(channel: String, method: String, arguments: Any? = null) {
            val reply = engine.call(channel, method, arguments)
            // notImplemented is checked first, then an error code, and only then the value.
            val answer = if (reply.notImplemented) "not implemented" else reply.error?.let { "error $it" } ?: show(reply.value)
            println("$channel.$method(${show(arguments)}) -> $answer")
        }

        call(DeviceInfoPlugin.CHANNEL, "getDeviceInfo")
        // The two stats calls 500 ms apart give a CPU figure taken as the difference between
        // calls; the first call has no earlier sample.
        call(DeviceInfoPlugin.CHANNEL, "getSystemStats")
        Thread.sleep(500)
        call(DeviceInfoPlugin.CHANNEL, "getSystemStats")
        call(DeviceInfoPlugin.CHANNEL, "cleanRAM")

        // The microphone hears a 440 Hz sine at a fifth of full scale.
        var n = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // n keeps counting across reads, so the 44100 Hz sine runs on without a break from
                // one buffer to the next.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (6553.6 * sin(2 * PI * 440 * n++ / 44100)).toInt().toShort()
                return sizeInShorts
            }
        })
        // Listening starts before startMeasuring, so no early event is missed.
        val events = engine.listen("noise_meter")
        call("noise_meter", "setupEngine")
        call("noise_meter", "getAudioInputs")
        call("noise_meter", "startMeasuring", mapOf("frequencies" to listOf(220.0, 440.0, 880.0, 1760.0), "responseTimeMs" to 100))
        // Waits up to the default 10 s for six events; the Boolean result is ignored.
        idleUntil { events.size >= 6 }
        call("noise_meter", "stopMeasuring")
        events.take(6).forEach { println("noise_meter event ${it.method}(${show(it.arguments)})") }
        // Removes the source so later recordings do not hear this sine.
        ShadowAudioRecord.clearSource()

        var bytes = 0
        var peak = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            bytes += data.size
            // Rebuilds each little-endian 16-bit sample: the low byte is masked to 0..255, and the
            // shifted high byte carries the sign.
            for (i in data.indices step 2) peak = maxOf(peak, Math.abs((data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)))
        }
        call("tone", "waveControl", mapOf("waveForm" to "triangle"))
        call("tone", "toneControl", mapOf("tone" to 165.0))
        call("tone", "volumeControl", mapOf("volume" to 0.8))
        call("tone", "balanceControl", mapOf("balance" to 1))
        call("tone", "noiseControl", mapOf("noise" to "pink"))
        call("tone", "swingSpeedControl", mapOf("speed" to 2.0))
        call("tone", "swingAmplitudeControl", mapOf("amplitude" to 30.0))
        call("tone", "swingControl", mapOf("status" to true))
        call("tone", "setOutputDevice", mapOf("type" to "speaker"))
        call("tone", "play")
        // Gives the writer thread time to deliver blocks to the listener before stop.
        Thread.sleep(200)
        call("tone", "stop")
        println("tone wrote $bytes bytes of 16-bit stereo PCM, peak sample $peak")

        call("vibration", "intensityControl", mapOf("intensity" to 0.8))
        call("vibration", "sharpnessControl", mapOf("sharpness" to 0.3))
        call("vibration", "stopBack")
        call("vibration", "heavyImpact")

        val ad = GoogleMobileAdsPlugin.loadNativeAd(engine, MainActivity.NATIVE_AD_FACTORY_ID, NativeAd("Headline", "Body", advertiser = "Advertiser"))!!
        println("native ad view ${ad.javaClass.simpleName}: headline ${(ad.headlineView as android.widget.TextView).text}, call to action visible ${ad.callToActionView!!.isShown}")

        activity.destroy()
        // The plugins have been detached by destroy, so this call prints "not implemented".
        call("tone", "play")
    }
}
