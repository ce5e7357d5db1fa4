/*
 * Drives DeviceInfoPlugin through its channel against a real MainActivity under Robolectric,
 * staging sensors, battery broadcasts, cameras, storage, telephony, traffic and processes through
 * shadows before each call. Each test compares the map or Boolean returned with the staged
 * numbers, so the expected figures double as worked examples of the plugin's conversions. start
 * builds a fresh activity for every test, and each test's first stats call expects no earlier CPU
 * sample.
 */
package app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.telephony.TelephonyManager
import app.audio.DeviceInfoPlugin
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class DeviceInfoPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var engine: FlutterEngine

    @Before
    fun start() {
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    }

    /**
     * Only the value is returned, so an error or notImplemented reply reads as null and fails the
     * cast that follows.
     */
    private fun call(method: String) = engine.call(DeviceInfoPlugin.CHANNEL, method).value

    @Test
    fun deviceInfoShowsSensorsBatteryAndCameras() {
        // Only a gyroscope is added, hence accelerometer false below.
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        // A level of 45 on a scale of 50 is expected as 90 percent, and a temperature of 312 in
        // tenths of a degree as 31.2.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
        )
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        // Two back cameras and one front camera; only camera "0" has a flash, which is enough for
        // has_flash to be true.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_BACK, "2" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == "0")
            cameras.addCamera(id, characteristics)
        }

        // The arguments are 100 total blocks, 50 free and 40 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40)

        val info = call("getDeviceInfo") as Map<*, *>

        assertEquals(true, info["gyroscope"])
        assertEquals(false, info["accelerometer"])
        assertEquals(90, info["battery_level"])
        assertEquals("Charging", info["battery_state"])
        assertEquals(31.2, info["battery_temperature"])
        assertEquals(2, info["back_cameras_count"])
        assertEquals(1, info["front_cameras_count"])
        assertEquals(true, info["has_flash"])
        assertEquals(true, info["has_ultrawide"])
        assertEquals(false, info["has_telephoto"])
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, info["storage_total"])
        // 40 blocks, not 50: free storage is expected to follow the available count.
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, info["storage_free"])
        // These values depend on the host machine, so only the keys are checked.
        assertTrue(info.keys.containsAll(listOf("screen_width", "total_ram", "gpu_name", "gpu_api", "last_reboot")))
    }

    @Test
    fun systemStatsGiveCpuAsDeltaBetweenCalls() {
        val first = call("getSystemStats") as Map<*, *>
        // With no earlier sample, usage is 0, idle is 100 and download speed is 0.
        assertEquals(0.0, first["cpu_usage"])
        assertEquals(100.0, first["cpu_idle"])
        assertEquals(0.0, first["download_speed"])

        val busyUntil = System.currentTimeMillis() + 300
        // Spins the CPU for 300 ms so that the second sample sees nonzero usage.
        while (System.currentTimeMillis() < busyUntil) Math.random()
        val second = call("getSystemStats") as Map<*, *>

        val usage = second["cpu_usage"] as Double
        assertTrue("cpu_usage $usage", usage > 0.0 && usage <= 100.0)
        // Usage and idle are expected to add up to 100, within 1e-6.
        assertEquals(100.0, usage + second["cpu_idle"] as Double, 1e-6)
        assertTrue(second.keys.containsAll(listOf("used_percent", "ram_active", "upload_speed", "screen_brightness")))
    }

    @Test
    fun fiveGOnlyOnAnNrCellularNetwork() {
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        assertEquals(false, (call("getDeviceInfo") as Map<*, *>)["5g"])
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR)
        assertEquals(true, (call("getDeviceInfo") as Map<*, *>)["5g"])
    }

    @Test
    fun systemStatsSplitWifiFromMobileTrafficAndReadPowerSaving() {
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        // Wi-Fi is expected as total minus mobile: 5000 - 3000 = 2000 received, and 800 - 300 =
        // 500 sent.
        ShadowTrafficStats.setTotalRxBytes(5000); ShadowTrafficStats.setMobileRxBytes(3000)
        ShadowTrafficStats.setTotalTxBytes(800); ShadowTrafficStats.setMobileTxBytes(300)

        val stats = call("getSystemStats") as Map<*, *>

        assertEquals(true, stats["low_power_mode"])
        assertEquals(2000L, stats["wifi_recv"])
        assertEquals(500L, stats["wifi_sent"])
        assertEquals(3000L, stats["mobile_recv"])
    }

    @Test
    fun cleanRamKillsCachedProcessesOfOtherPackagesOnly() {
        // Builds a process entry with one package and the given importance.
        fun process(pkg: String, importance: Int) = RunningAppProcessInfo(pkg, 1, arrayOf(pkg)).also { it.importance = importance }
        val activityManager = shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        activityManager.setProcesses(listOf(process("other.cached", RunningAppProcessInfo.IMPORTANCE_CACHED), process("other.visible", RunningAppProcessInfo.IMPORTANCE_VISIBLE)))
        assertEquals(true, call("cleanRAM"))
        // backgroundPackage is the last package passed to killBackgroundProcesses: the cached
        // process went, and the visible one did not.
        assertEquals("other.cached", activityManager.backgroundPackage)

        activityManager.setProcesses(listOf(process("other.visible", RunningAppProcessInfo.IMPORTANCE_VISIBLE), process(context.packageName, RunningAppProcessInfo.IMPORTANCE_CACHED)))
        assertEquals(true, call("cleanRAM"))
        // The value is unchanged from the first round, so neither the visible package nor the
        // app's own cached package was killed, yet the call still answers true.
        assertEquals("other.cached", activityManager.backgroundPackage)
    }
}
