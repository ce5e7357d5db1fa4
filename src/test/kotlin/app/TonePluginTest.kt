/*
 * Plays tones and noise through the tone channel and checks the 16-bit stereo PCM that
 * Robolectric's shadow AudioTrack reports as written. The listener appends each written block to a
 * shared buffer and records the track and its sample rate. capture clears that buffer, waits for
 * enough new bytes and splits them into left and right samples. The tests read frequency from zero
 * crossings and level from peaks. The listener is registered through a static call, so it is
 * removed after each test once the tone has stopped.
 */
package app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioTrack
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TonePluginTest {
    private lateinit var engine: FlutterEngine
    /**
     * The test thread sleeps while another thread writes the track and fills this buffer, so the
     * buffer is locked around access.
     */
    private val written = ByteArrayOutputStream()
    private var track: AudioTrack? = null
    /**
     * The sample rate of the last written block; capture uses it to turn seconds into frames.
     */
    private var rate = 0
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { audioTrack, data, format ->
        synchronized(written) { written.write(data) }
        track = audioTrack
        rate = format.sampleRate
    }

    @Before
    fun start() {
        ShadowAudioTrack.addAudioDataListener(listener)
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    }

    @After
    fun stop() {
        engine.call("tone", "stop")
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    /**
     * Every tone method is expected to answer with a String.
     */
    private fun tone(method: String, arguments: Map<String, Any>? = null) = assertTrue(engine.call("tone", method, arguments).value is String)

    /** Left and right samples of the next [seconds] written, from two blocks after the call on. */
    private fun capture(seconds: Double): Pair<IntArray, IntArray> {
        synchronized(written) { written.reset() }
        // Two blocks of 1024 frames at 4 bytes a frame (two 16-bit channels): the first 8192 bytes
        // written after the call are left out.
        val skip = 2 * 1024 * 4
        // For 1.0 second this waits for 8192 + 48000 × 4 = 200192 bytes.
        while (synchronized(written) { written.size() } < skip + 48000 * seconds * 4) Thread.sleep(5)
        val bytes = synchronized(written) { written.toByteArray() }
        val frames = (rate * seconds).toInt()
        fun sample(frame: Int, channel: Int): Int {
            val at = skip + frame * 4 + channel * 2
            // Little-endian: the low byte is masked to 0..255, while the signed high byte keeps
            // its sign when shifted. So bytes 0xff, 0x7f give 32767, and 0x00, 0x80 give -32768.
            return (bytes[at].toInt() and 0xff) or (bytes[at + 1].toInt() shl 8)
        }
        return IntArray(frames) { sample(it, 0) } to IntArray(frames) { sample(it, 1) }
    }

    /**
     * A sine of f Hz changes sign 2f times a second, so 1000 Hz over one second gives about 2000.
     */
    private fun crossings(samples: IntArray) = (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) }

    @Test
    fun twoVoicesPlayTheirFrequencyWaveformVolumeAndBalance() {
        tone("waveControl", mapOf("waveForm" to "sine"))
        tone("toneControl", mapOf("tone" to 1000.0))
        tone("balanceControl", mapOf("balance" to 0))
        tone("play")
        val (left, right) = capture(1.0)
        assertEquals(2000.0, crossings(left).toDouble(), 4.0)
        assertTrue(left.max() > 32000)
        // Balance 0 keeps the first voice on the left alone.
        assertTrue(right.all { it == 0 })

        tone("waveControl", mapOf("waveForm" to "Square"))
        assertTrue(capture(0.1).first.all { abs(it) == 32767 })

        tone("volumeControl", mapOf("volume" to 0.0))
        tone("volumeControl2", mapOf("volume" to 0.5))
        tone("toneControl2", mapOf("tone" to 250.0))
        // The first voice is muted and the second plays 250 Hz at half volume with balance 2,
        // which must sound only on the right. That gives 500 crossings and a peak of 32767 × 0.5 ≈
        // 16383.
        tone("balanceControl2", mapOf("balance" to 2))
        val (left2, right2) = capture(1.0)
        assertTrue(left2.all { it == 0 })
        assertEquals(500.0, crossings(right2).toDouble(), 4.0)
        assertEquals(16383.0, right2.max().toDouble(), 20.0)

        tone("volumeControl2", mapOf("volume" to 0.0))
        assertTrue(capture(0.1).let { (l, r) -> l.all { it == 0 } && r.all { it == 0 } })

        tone("stop")
        // The pause lets the last write finish; the size must then stay fixed for 100 ms.
        Thread.sleep(50)
        val size = written.size()
        Thread.sleep(100)
        assertEquals(size, written.size())
    }

    @Test
    fun noiseSoundsWithNoToneAndItsColourShapesIt() {
        tone("volumeControl", mapOf("volume" to 0.0))
        tone("noiseControl", mapOf("noise" to "white"))
        tone("play")
        val (left, right) = capture(0.5)
        // The noise is the same on both channels and takes over 1000 distinct values in half a
        // second.
        assertTrue(left.contentEquals(right))
        assertTrue(left.toSet().size > 1000)
        val white = crossings(left)

        tone("noiseControl", mapOf("noise" to "brown"))
        val brown = crossings(capture(0.5).first)
        // Brown noise leans on low frequencies, so it must cross zero less than a quarter as often
        // as white.
        assertTrue("white $white, brown $brown", brown * 4 < white)

        for (colour in listOf("pink", "violet", "blue", "grey")) {
            tone("noiseControl", mapOf("noise" to colour))
            assertTrue(colour, capture(0.1).first.toSet().size > 100)
        }
        tone("noiseControl", mapOf("noise" to "no_noise"))
        assertTrue(capture(0.1).first.all { it == 0 })
    }

    @Test
    fun swingSweepsTheFrequency() {
        tone("toneControl", mapOf("tone" to 440.0))
        tone("play")
        // Splits one second into four quarters; 440 Hz gives about 220 crossings in each.
        fun quarterCounts() = capture(1.0).first.toList().chunked(rate / 4).map { crossings(it.toIntArray()) }
        assertTrue(quarterCounts().let { it.max() - it.min() <= 2 })

        tone("swingAmplitudeControl", mapOf("amplitude" to 200.0))
        tone("swingSpeedControl", mapOf("speed" to 1.0))
        tone("swingControl", mapOf("status" to true))
        val counts = quarterCounts()
        // A gap of 40 crossings in a quarter second is 80 crossings a second, so the pitch of some
        // quarters must differ by more than 40 Hz.
        assertTrue(counts.toString(), counts.max() - counts.min() > 40)
    }

    /** A device that takes the routing it is asked for; Robolectric's track refuses every route. */
    @Implements(AudioTrack::class)
    class RoutableAudioTrack : ShadowAudioTrack() {
        /**
         * AudioTrack.setPreferredDevice keeps the device only when native_setOutputDevice answers
         * true, so answering true lets preferredDevice show the route.
         */
        @Implementation
        protected fun native_setOutputDevice(deviceId: Int) = true
    }

    @Test
    @Config(shadows = [RoutableAudioTrack::class])
    fun outputDeviceRoutesTheTrack() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // The builder's devices have no role; an output is a sink.
        fun output(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // AudioTrack.setPreferredDevice refuses a device that is not a sink.
            ReflectionHelpers.setField(ReflectionHelpers.getField(it, "mPort"), "mRole", AudioPort.ROLE_SINK)
        }
        shadowOf(audioManager).setOutputDevices(listOf(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)))
        tone("setOutputDevice", mapOf("type" to "wired"))
        tone("play")
        // Waits for the first write, so the listener has set track.
        capture(0.01)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, track!!.preferredDevice?.type)

        tone("setOutputDevice", mapOf("type" to "speaker"))
        // Changing the output while playing reroutes the same track.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, track!!.preferredDevice?.type)
        tone("setOutputDevice", mapOf("type" to "none"))
        assertEquals(null, track!!.preferredDevice)
    }
}
