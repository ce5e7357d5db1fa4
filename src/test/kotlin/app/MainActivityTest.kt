/*
 * Checks the plugin lifecycle through MainActivity. While the activity lives, every channel
 * answers, audio is written, decibel events arrive and the vibrator runs. After destroy, output
 * stops and all four channels answer notImplemented.
 */
package app

import android.os.Vibrator
import org.robolectric.RuntimeEnvironment
import app.audio.DeviceInfoPlugin
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startAttachesEveryPluginAndDestroyDetachesThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = activity.get().flutterEngine
        val channels = listOf("tone", "noise_meter", DeviceInfoPlugin.CHANNEL)
        // An unknown method proves a handler is attached: these channels answer notImplemented.
        channels.forEach { assertTrue(it, engine.call(it, "noSuchMethod").notImplemented) }
        // The vibration channel answers an unknown method with the value "vibration".
        assertEquals("vibration", engine.call("vibration", "noSuchMethod").value)
        assertNotNull(GoogleMobileAdsPlugin.loadNativeAd(engine, MainActivity.NATIVE_AD_FACTORY_ID, NativeAd("headline")))

        var written = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data.size }
        val decibels = engine.listen("noise_meter")
        engine.call("tone", "play")
        // Arguments passed as a bare list are accepted without an error code.
        assertEquals(null, engine.call("noise_meter", "startMeasuring", listOf(1000.0)).error)
        engine.call("vibration", "startBack")
        val vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java)
        assertTrue(shadowOf(vibrator).isVibrating)
        // Waits for both the first audio bytes and the first decibel event.
        assertTrue(idleUntil { written > 0 && decibels.isNotEmpty() })

        activity.destroy()
        assertFalse(shadowOf(vibrator).isVibrating)
        val writtenAtDestroy = written
        // Clearing at destroy means only events that arrive later count.
        decibels.clear()
        Thread.sleep(200)
        // Drains whatever the main looper still holds for 200 ms, so late posts would show up in
        // the checks below.
        idleUntil(200) { false }
        assertEquals(writtenAtDestroy, written)
        assertTrue(decibels.isEmpty())
        (channels + "vibration").forEach { assertTrue(it, engine.call(it, "play").notImplemented) }
    }
}
