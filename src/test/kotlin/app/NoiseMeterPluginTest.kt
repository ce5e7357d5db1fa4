/*
 * Drives the noise_meter channel of MainActivity's engine as the Dart side would. A shadowed
 * recorder feeds a generated sine, and the test checks the decibel and spectrum events this
 * produces and that stopMeasuring ends them. It then checks how audio inputs are listed, chosen
 * and replaced by a default. ShadowAudioRecord holds the recorder source statically, so
 * clearSource runs after each test to keep one test's source from reaching the next.
 */
package app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class NoiseMeterPluginTest {
    private lateinit var engine: FlutterEngine

    @Before
    fun start() {
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    }

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun recordedSineGivesItsLevelAndSpectrumPeakUntilStopped() {
        // A 1 kHz sine at a tenth of full scale: rms 0.0707 is -23 dBFS, so 71 dB on the meter.
        var sampleIndex = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    // sampleIndex keeps counting across reads, so the sine runs on without a phase
                    // jump from one buffer to the next, at 44100 samples a second.
                    audioData[offsetInShorts + i] = (3276.8 * sin(2 * PI * 1000.0 * sampleIndex++ / 44100)).toInt().toShort()
                }
                // Reporting every requested short as read gives each read a full buffer.
                return sizeInShorts
            }
        })
        val events = engine.listen("noise_meter")

        // The map form names the bands and a response time of 0. 30000 Hz lies above 22050 Hz,
        // half the rate the sine is generated at, and that band is expected at the -120 floor.
        val reply = engine.call("noise_meter", "startMeasuring", mapOf("frequencies" to listOf(250.0, 1000.0, 4000.0, 30000.0), "responseTimeMs" to 0))
        assertEquals(null, reply.error)
        assertTrue(idleUntil { events.count { it.method == "onSpectrumUpdate" } >= 2 })

        val decibels = events.filter { it.method == "onDecibelUpdate" }.map { it.arguments as Double }
        assertEquals(71.0, decibels.first(), 0.1)
        val spectrum = events.first { it.method == "onSpectrumUpdate" }.arguments as FloatArray
        assertEquals(4, spectrum.size)
        // The 1000 Hz band, which holds the sine, must stand more than 20 dB above both its
        // neighbours; on failure the message shows the whole spectrum.
        assertTrue(spectrum.contentToString(), spectrum[1] > spectrum[0] + 20 && spectrum[1] > spectrum[2] + 20)
        assertEquals(-120f, spectrum[3])

        engine.call("noise_meter", "stopMeasuring")
        // The first wait lets events already under way arrive before the clear; any event during
        // the second wait would mean measuring had not stopped.
        idleUntil(200) { false }
        events.clear()
        idleUntil(300) { false }
        assertTrue(events.isEmpty())

        // A list of frequencies is taken as the bands too.
        engine.call("noise_meter", "startMeasuring", listOf(1000.0))
        assertTrue(idleUntil { events.any { it.method == "onSpectrumUpdate" } })
        assertEquals(1, (events.first { it.method == "onSpectrumUpdate" }.arguments as FloatArray).size)
        engine.call("noise_meter", "stopMeasuring")
    }

    @Test
    fun audioInputsListNumberedMicsWithoutTelephony() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // The builder makes output ports; an input keeps its type only with the input port type.
        fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // convertDeviceTypeToInternalInputDevice maps the public type to the internal input
            // value that the port stores.
            ReflectionHelpers.setField(ReflectionHelpers.getField(it, "mPort"), "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
        }
        // Two built-in mics, a telephony input and a wired headset: the expected list drops
        // telephony and numbers the second mic as 2.
        shadowOf(audioManager).setInputDevices(
            listOf(device(AudioDeviceInfo.TYPE_BUILTIN_MIC), device(AudioDeviceInfo.TYPE_TELEPHONY), device(AudioDeviceInfo.TYPE_BUILTIN_MIC), device(AudioDeviceInfo.TYPE_WIRED_HEADSET))
        )

        val inputs = engine.call("noise_meter", "getAudioInputs").value as List<*>

        assertEquals(listOf("Built-in Microphone", "Built-in Microphone 2", "Wired Headset Mic"), inputs.map { (it as Map<*, *>)["name"] })
        assertEquals(listOf("MicrophoneBuiltIn", "MicrophoneBuiltIn", "WiredHeadset"), inputs.map { (it as Map<*, *>)["type"] })
        // Choosing the first input by its uid answers true; a call without a uid answers false.
        assertEquals(true, engine.call("noise_meter", "setAudioInput", mapOf("uid" to (inputs[0] as Map<*, *>)["uid"])).value)
        assertEquals(false, engine.call("noise_meter", "setAudioInput", mapOf<String, Any>()).value)
        assertEquals(true, engine.call("noise_meter", "setupEngine").value)

        shadowOf(audioManager).setInputDevices(listOf(device(AudioDeviceInfo.TYPE_TELEPHONY)))
        // With telephony as the only input, the list falls back to one built-in entry whose uid is
        // default.
        assertEquals(listOf(mapOf("name" to "Built-in Microphone", "uid" to "default", "type" to "MicrophoneBuiltIn")), engine.call("noise_meter", "getAudioInputs").value)
    }
}
