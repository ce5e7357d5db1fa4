/*
 * Sends calls on the vibration channel of MainActivity's engine and checks what Robolectric's
 * shadow vibrator recorded: whether it vibrates, for how long, and its effect segments. The last
 * segment gives the amplitude or effect just played. Amplitude control is turned on before the
 * activity is built.
 */
package app

import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.PrebakedSegment
import android.os.vibrator.StepSegment
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VibrationPluginTest {
    private val vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))
    private lateinit var engine: FlutterEngine

    @Before
    fun start() {
        vibrator.setHasAmplitudeControl(true)
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    }

    /**
     * Reads ShadowVibrator's private static list of segments by reflection; the last entry is the
     * newest.
     */
    private fun lastSegment() = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments").last()

    /** The amplitude, 0 to 255, of the last one-shot vibration. */
    private fun amplitude() = Math.round((lastSegment() as StepSegment).amplitude * 255)

    @Test
    fun intensityAndSharpnessSetTheAmplitudeOfOneLongVibrationUntilStopped() {
        engine.call("vibration", "intensityControl", mapOf("intensity" to 1.0))
        assertTrue(vibrator.isVibrating)
        // All the amplitude changes below happen within one vibration of 30000 ms.
        assertEquals(30000L, vibrator.milliseconds)
        // sharpness 0.5 scales the amplitude to 0.575 of the intensity
        assertEquals(146, amplitude())

        Thread.sleep(30)
        engine.call("vibration", "sharpnessControl", mapOf("sharpness" to 1.0))
        // Sharpness 1.0 at intensity 1.0 gives full amplitude.
        assertEquals(255, amplitude())

        // a change of 6 steps or less is not sent again
        Thread.sleep(30)
        engine.call("vibration", "intensityControl", mapOf("intensity" to 0.98))
        // 0.98 × 255 ≈ 250 is 5 steps from 255, so the amplitude stays at 255.
        assertEquals(255, amplitude())

        engine.call("vibration", "stop")
        assertFalse(vibrator.isVibrating)

        engine.call("vibration", "intensityControl", mapOf("intensity" to 0.2))
        // Sharpness 1.0 is kept through stop: 0.2 × 255 = 51, and the vibration starts again.
        assertEquals(51, amplitude())
        engine.call("vibration", "stopBack")
        assertFalse(vibrator.isVibrating)
        engine.call("vibration", "startBack")
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun anyOtherMethodPlaysAClick() {
        assertEquals("vibration", engine.call("vibration", "tap").value)
        // A method with no meaning of its own answers with the channel name and plays a heavy
        // click.
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, (lastSegment() as PrebakedSegment).effectId)
    }
}
