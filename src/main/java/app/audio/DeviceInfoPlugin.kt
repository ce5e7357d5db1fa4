/*
 * Answers a Flutter method channel with three operations: a one-shot map of device capabilities, a
 * map of runtime statistics meant to be polled repeatedly, and a request to kill cached background
 * processes. onAttachedToEngine must run first, because it sets the context and channel that every
 * handler reads. collectSystemStats keeps state: network rates and CPU percentages are differences
 * against counters stored by the previous call, so the first call reports zero rates and an idle
 * CPU, and later values depend on how far apart the calls are. Data comes from system services,
 * camera characteristics, system properties read through a getprop subprocess, and files under
 * /proc and /sys. Many probes catch their own exceptions and fall back to zero, false or a fixed
 * string, so the caller gets a partial map instead of an error.
 */
package app.audio

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

/**
 * One instance holds all sampling state, so every caller that polls getSystemStats on this
 * instance shares the same CPU and network baselines.
 */
class DeviceInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Network counters and wall-clock time from the previous collectSystemStats call. A
     * prevSampleTime of 0 means no sample has been taken yet, which makes the first call report
     * zero speeds.
     */
    private var prevRxBytes: Long = 0
    private var prevTxBytes: Long = 0
    private var prevSampleTime: Long = 0

    // CPU delta tracking
    private var prevUser: Long = 0; private var prevNice: Long = 0; private var prevSystem: Long = 0
    /**
     * Jiffy counters from the previous /proc/stat read. cpuBaselineSet stays false until the first
     * valid read stores them and is never cleared afterwards.
     */
    private var prevIdle: Long = 0; private var prevIowait: Long = 0; private var prevIrq: Long = 0
    private var prevSoftirq: Long = 0; private var cpuBaselineSet = false

    /**
     * The application context is kept rather than an activity, so the system-service lookups in
     * every handler stay valid for as long as the engine runs.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    /**
     * Only the handler is removed. The context and all counters stay, so if this same instance is
     * attached again the CPU and network baselines carry over.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Each branch runs synchronously on the calling thread, including the getprop subprocesses and
     * the cache-directory walk. cleanRAM always answers true because cleanRam swallows its own
     * exceptions.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDeviceInfo" -> result.success(collectDeviceInfo())
            "getSystemStats" -> result.success(collectSystemStats())
            "cleanRAM" -> { cleanRam(); result.success(true) }
            else -> result.notImplemented()
        }
    }

    /**
     * A linked map keeps keys in insertion order. Some keys are conditional: the battery keys are
     * absent when no battery intent is available, and a camera failure writes only three camera
     * keys.
     */
    private fun collectDeviceInfo(): Map<String, Any> {
        val map = linkedMapOf<String, Any>()
        map["name"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        map["systemName"] = "Android"
        map["systemVersion"] = Build.VERSION.RELEASE
        map["modelId"] = Build.MODEL

        // Sensors
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // True when the platform reports a default sensor of the given type; nothing is registered
        // or read from it.
        fun sensor(t: Int) = sm.getDefaultSensor(t) != null
        map["gyroscope"] = sensor(Sensor.TYPE_GYROSCOPE)
        map["accelerometer"] = sensor(Sensor.TYPE_ACCELEROMETER)
        map["magnetometer"] = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        map["barometer"] = sensor(Sensor.TYPE_PRESSURE)
        map["proximity_sensor"] = sensor(Sensor.TYPE_PROXIMITY)
        map["light_sensor"] = sensor(Sensor.TYPE_LIGHT)
        map["gravity_sensor"] = sensor(Sensor.TYPE_GRAVITY)
        map["rotation_vector"] = sensor(Sensor.TYPE_ROTATION_VECTOR)
        map["step_counter"] = sensor(Sensor.TYPE_STEP_COUNTER)
        map["step_detector"] = sensor(Sensor.TYPE_STEP_DETECTOR)
        map["humidity_sensor"] = sensor(Sensor.TYPE_RELATIVE_HUMIDITY)
        map["temperature_sensor"] = sensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
        map["gps"] = true
        map["nfc"] = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
        map["bluetooth_le"] = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        map["fingerprint"] = context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)

        // Storage
        val stat = StatFs(Environment.getDataDirectory().path)
        // Both products are computed in Long, so large volumes don't overflow Int. For example,
        // 4096-byte blocks × 30,000,000 blocks = 122,880,000,000 bytes.
        val total = stat.blockSizeLong * stat.blockCountLong
        // Uses the blocks available to applications, which can be fewer than the blocks that are
        // physically free.
        val free = stat.blockSizeLong * stat.availableBlocksLong
        map["storage_total"] = total
        map["storage_free"] = free

        // Cache size
        try {
            // Sums the app's own cache directory recursively. Any exception reports 0 instead of a
            // partial size.
            map["storage_cache_temp"] = dirSize(context.cacheDir)
        } catch (_: Exception) { map["storage_cache_temp"] = 0L }

        // Battery
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a registration. If it is null, none of the battery keys are
        // added.
        if (intent != null) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer percentage, truncated. For example, level 37 with scale 50 gives 74. A
            // missing scale (-1) gives 0.
            map["battery_level"] = if (scale > 0) (level * 100 / scale) else 0
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            map["battery_state"] = when(status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
                BatteryManager.BATTERY_STATUS_FULL -> "Full"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not Charging"
                else -> "Unknown"
            }
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2. A missing extra
            // gives 0.0.
            map["battery_temperature"] = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            map["battery_plugged"] = when(plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "AC"
                BatteryManager.BATTERY_PLUGGED_USB -> "USB"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
                else -> "None"
            }
            val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            // thermal_state comes from battery health. Only cold, good and overheat are mapped;
            // every other health value becomes "Unknown".
            map["thermal_state"] = when(health) {
                BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
                BatteryManager.BATTERY_HEALTH_GOOD -> "Normal"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheating"
                else -> "Unknown"
            }
        }

        // Power save mode
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        map["low_power_mode"] = pm.isPowerSaveMode

        // Screen info
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Real metrics cover the whole physical display in pixels, including areas used by system
        // bars. Width and height are sent as doubles.
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        map["screen_width"] = dm.widthPixels.toDouble()
        map["screen_height"] = dm.heightPixels.toDouble()
        // Logical density factor, for example 2.75 on a 440 dpi screen.
        map["screen_scale"] = dm.density.toDouble()
        map["screen_dpi"] = dm.densityDpi
        // The refresh rate is truncated to an Int, so 59.94 Hz becomes 59.
        @Suppress("DEPRECATION")
        map["screen_fps"] = wm.defaultDisplay.refreshRate.toInt()
        try {
            // Converts the 0–255 brightness setting to a percentage: 128 gives 50. This
            // two-argument getInt throws when the setting is missing, which leads to 0.
            val brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            map["screen_brightness"] = (brightness * 100 / 255)
        } catch (_: Exception) { map["screen_brightness"] = 0 }
        map["screen_captured"] = false

        // Camera info
        try {
            // The whole camera section shares one try. A failure at any camera drops every has_*
            // and mpx key and writes only the three fallback keys.
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cm.cameraIdList
            var backCount = 0; var frontCount = 0; var hasFlash = false
            var hasOIS = false; var hasAF = false; var hasHDR = false; var hasNightMode = false
            var hasDepth = false; var maxBackMp = 0.0; var maxFrontMp = 0.0
            // minBackFocal starts at Float.MAX_VALUE so the first back lens always replaces it.
            var maxBackFocal = 0f; var minBackFocal = Float.MAX_VALUE
            for (id in cameraIds) {
                val chars = cm.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                // MP
                val streamConfigs = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // Get max resolution using JPEG support
                val largestSize = streamConfigs?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width.toLong() * it.height }
                // Megapixels come from the largest JPEG output size. For example, 4000×3000 =
                // 12,000,000 pixels gives 12.0. A camera with no stream map or JPEG sizes gives
                // 0.0.
                val mp = largestSize?.let { (it.width.toLong() * it.height) / 1_000_000.0 } ?: 0.0
                // OIS
                val ois = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
                // Set when any camera lists a stabilization mode other than off; once true, it
                // stays true for the rest of the loop.
                if (ois?.any { it != CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF } == true) hasOIS = true
                // AF
                val af = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                if (af?.any { it != CameraCharacteristics.CONTROL_AF_MODE_OFF } == true) hasAF = true
                // HDR
                val scenes = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)
                // HDR and night are detected only through the scene modes a camera advertises.
                if (scenes?.contains(CameraCharacteristics.CONTROL_SCENE_MODE_HDR) == true) hasHDR = true
                if (scenes?.contains(CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT) == true) hasNightMode = true
                // Focal
                val focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)

                // Cameras facing externally, or with no facing value, count toward neither total.
                // Their OIS, AF, scene, depth and flash capabilities still count.
                when (facing) {
                    CameraCharacteristics.LENS_FACING_BACK -> {
                        backCount++
                        if (mp > maxBackMp) maxBackMp = mp
                        if (focal != null && focal.isNotEmpty()) {
                            // Only the first listed focal length of each back camera is compared.
                            val fl = focal[0]
                            if (fl < minBackFocal) minBackFocal = fl
                            if (fl > maxBackFocal) maxBackFocal = fl
                        }
                    }
                    CameraCharacteristics.LENS_FACING_FRONT -> {
                        frontCount++
                        if (mp > maxFrontMp) maxFrontMp = mp
                    }
                }
                val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                // Depth is reported when any camera advertises the depth-output capability.
                if (capabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) == true) hasDepth = true

                val flashAvail = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                if (flashAvail == true) hasFlash = true
            }

            map["back_cameras_count"] = backCount
            map["front_cameras_count"] = frontCount
            map["has_flash"] = hasFlash
            // Both lens flags come only from the back-camera count: two back cameras set
            // has_ultrawide, and three or more set both flags.
            map["has_ultrawide"] = backCount >= 2
            map["has_telephoto"] = backCount >= 3
            map["has_lidar"] = false
            map["has_ois"] = hasOIS
            map["has_autofocus"] = hasAF
            map["has_hdr"] = hasHDR
            map["has_night_mode"] = hasNightMode
            map["has_depth_sensor"] = hasDepth
            // "%.0f" rounds to a whole number, so 12.58 becomes "13". It formats with the default
            // locale.
            map["max_back_mpx"] = String.format("%.0f", maxBackMp)
            map["max_front_mpx"] = String.format("%.0f", maxFrontMp)
        } catch (_: Exception) {
            map["back_cameras_count"] = 0; map["front_cameras_count"] = 0; map["has_flash"] = false
        }

        // 5G
        val has5g = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API levels below Q the result is false. With no active network, or a network
            // without the cellular transport, the && short-circuits and the telephony service is
            // never queried.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val caps = net?.let { cm.getNetworkCapabilities(it) }
            // 5G only when the cellular data network is NR. Without READ_PHONE_STATE the type
            // cannot be read and 5G is reported false.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true && try {
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).dataNetworkType == TelephonyManager.NETWORK_TYPE_NR
            } catch (_: SecurityException) { false }
        } else false
        map["5g"] = has5g
        // eSIM support is inferred only from the SDK level being P or higher.
        map["esim"] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        // Uptime & last reboot
        val uptimeSeconds = SystemClock.elapsedRealtime() / 1000
        // Whole seconds since boot, including time spent in deep sleep.
        map["uptime"] = uptimeSeconds
        val now = System.currentTimeMillis()
        // Boot time is wall-clock time minus elapsed realtime. For example, now = 1,000,000,000 ms
        // and elapsed = 3,600,000 ms give 996,400,000 ms. A later change to the wall clock shifts
        // this value.
        val lastBootTime = now - SystemClock.elapsedRealtime()
        // Formatted in the device's default time zone with no offset in the string.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        map["last_reboot"] = sdf.format(Date(lastBootTime))

        // RAM total
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val meminfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(meminfo)
        // Total RAM in bytes as reported by the system.
        map["total_ram"] = meminfo.totalMem

        // GPU
        map["gpu_name"] = getGpuName()
        map["gpu_ray_tracing"] = false
        map["gpu_vendor"] = getGpuVendor()
        map["gpu_api"] = getGpuApi()

        // USB
        map["usb"] = "USB-C"

        // The map holds only Strings, Booleans, Ints, Longs and Doubles, which the standard method
        // codec can encode.
        return map
    }

    /**
     * Recursively sums file lengths. listFiles returns null for an unreadable path or a
     * non-directory, which adds nothing. An exception stops the walk at that level and keeps the
     * sum reached so far.
     */
    private fun dirSize(dir: File): Long {
        var size = 0L
        try { dir.listFiles()?.forEach { size += if (it.isDirectory) dirSize(it) else it.length() } } catch (_: Exception) {}
        return size
    }

    /**
     * Takes the first property that is non-null and non-blank, in the order shown. The when
     * branches are ordered substring tests, so the first match wins, and short keys such as "mt"
     * or "gs" match any value containing those letters. A non-empty value that matches nothing is
     * returned unchanged; an empty one gives "GPU".
     */
    private fun getGpuName(): String {
        return try {
            val prop = getProp("ro.hardware.egl") ?: getProp("ro.hardware.chipname") ?: getProp("ro.board.platform") ?: ""
            when {
                prop.contains("adreno", ignoreCase = true) -> "Qualcomm Adreno"
                prop.contains("mali", ignoreCase = true) -> "ARM Mali"
                prop.contains("powervr", ignoreCase = true) -> "Imagination PowerVR"
                prop.contains("tegra", ignoreCase = true) -> "NVIDIA Tegra"
                prop.contains("snapdragon", ignoreCase = true) || prop.contains("qcom", ignoreCase = true) -> "Qualcomm Adreno"
                prop.contains("exynos", ignoreCase = true) -> "ARM Mali (Exynos)"
                prop.contains("mt", ignoreCase = true) || prop.contains("mediatek", ignoreCase = true) -> "ARM Mali (MediaTek)"
                prop.contains("kirin", ignoreCase = true) -> "ARM Mali (Kirin)"
                prop.contains("tensor", ignoreCase = true) || prop.contains("gs", ignoreCase = true) -> "ARM Mali (Tensor)"
                prop.isEmpty() -> "GPU"
                else -> prop
            }
        } catch (_: Exception) { "GPU" }
    }

    /**
     * Reads only ro.board.platform. A value that matches no branch, including the empty fallback,
     * returns Build.HARDWARE.
     */
    private fun getGpuVendor(): String {
        return try {
            val prop = getProp("ro.board.platform") ?: ""
            when {
                prop.contains("qcom", ignoreCase = true) || prop.contains("sm", ignoreCase = true) || prop.contains("msm", ignoreCase = true) -> "Qualcomm"
                prop.contains("exynos", ignoreCase = true) -> "Samsung"
                prop.contains("mt", ignoreCase = true) || prop.contains("mediatek", ignoreCase = true) -> "MediaTek"
                prop.contains("kirin", ignoreCase = true) -> "HiSilicon"
                prop.contains("tensor", ignoreCase = true) || prop.contains("gs", ignoreCase = true) -> "Google"
                prop.contains("tegra", ignoreCase = true) -> "NVIDIA"
                else -> Build.HARDWARE
            }
        } catch (_: Exception) { "Unknown" }
    }

    /**
     * glGetString answers only when a GL context is current on the calling thread. Otherwise the
     * SDK-level table below is used.
     */
    private fun getGpuApi(): String {
        return try {
            val gl = GLES20.glGetString(GLES20.GL_VERSION)
            // A null or empty string (no current GL context) falls to the SDK-based table below,
            // as a throwing call does.
            if (!gl.isNullOrEmpty()) gl else error("no GL context")
        } catch (_: Exception) {
            // The first branch whose SDK threshold is met wins, so TIRAMISU is checked before P.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> "Vulkan 1.3 / OpenGL ES 3.2"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> "Vulkan 1.1 / OpenGL ES 3.2"
                else -> "OpenGL ES 3.0+"
            }
        }
    }

    /**
     * Runs the getprop command and reads only its first output line. Blank output or any failure
     * gives null, so the callers' ?: chains move on to the next key. The process is destroyed
     * after the read without waiting for it to exit.
     */
    private fun getProp(key: String): String? {
        return try {
            val p = Runtime.getRuntime().exec("getprop $key")
            val r = BufferedReader(InputStreamReader(p.inputStream))
            val line = r.readLine()
            r.close()
            p.destroy()
            line?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    // ───────────────────────────────────────────────────────────────────
    // DYNAMIC SYSTEM STATS — CPU, RAM, Network, Battery (runtime)
    // ───────────────────────────────────────────────────────────────────
    private fun collectSystemStats(): Map<String, Any> {
        // Meant for repeated polling. CPU and network values are meaningful from the second call
        // on, and their accuracy depends on the interval between calls.
        val map = linkedMapOf<String, Any>()

        // ── CPU (delta-based from /proc/stat) ──────────────────────────
        val cpuPct = readCpuStats()
        // readCpuStats always returns a map; the 0.0 defaults apply only if a key were missing.
        map["cpu_usage"] = cpuPct["total"] ?: 0.0
        map["cpu_user"] = cpuPct["user"] ?: 0.0
        map["cpu_system"] = cpuPct["system"] ?: 0.0
        map["cpu_idle"] = cpuPct["idle"] ?: 0.0

        // ── RAM ─────────────────────────────────────────────────────────
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val totalRam = mi.totalMem
        val freeRam  = mi.availMem
        val usedRam  = totalRam - freeRam
        // Percentage of RAM in use. For example, 8 GiB total with 2 GiB available gives 75.0. A
        // zero total gives 0.0.
        val usedPct  = if (totalRam > 0) usedRam.toDouble() / totalRam * 100.0 else 0.0
        map["total_ram"]     = totalRam
        map["free_ram"]      = freeRam
        map["used_percent"]  = usedPct

        // Deep RAM breakdown via /proc/meminfo
        val meminfo = readMemInfo()
        // The map is empty only when /proc/meminfo could not be read at all.
        if (meminfo.isNotEmpty()) {
            val cached   = meminfo["Cached"] ?: 0L
            val buffers  = meminfo["Buffers"] ?: 0L
            val slabRec  = meminfo["SReclaimable"] ?: 0L
            // Active memory is the used figure from ActivityManager minus page cache and buffers
            // from /proc/meminfo. For example, 6,000 MB used − 2,500 cached − 100 buffers = 3,400
            // MB. Negative results are clamped to 0 below.
            val active   = usedRam - cached - buffers
            map["ram_wired"]      = 0L
            map["ram_active"]     = max(active, 0L)
            map["ram_inactive"]   = cached
            // This key is filled with buffers plus reclaimable slab memory.
            map["ram_compressed"] = buffers + slabRec
            map["ram_free"]       = freeRam
        } else {
            // Fallback: estimate
            map["ram_wired"]      = 0L
            map["ram_active"]     = usedRam
            map["ram_inactive"]   = 0L
            map["ram_compressed"] = 0L
            map["ram_free"]       = freeRam
        }

        // ── Network speeds ───────────────────────────────────────────────
        val nowRx = TrafficStats.getTotalRxBytes()
        val nowTx = TrafficStats.getTotalTxBytes()
        val nowMs = System.currentTimeMillis()
        // dtSec is 0 on the first call (prevSampleTime is still 0) and whenever the wall clock has
        // not moved forward, for example after it is set back. Both cases report zero speeds.
        val dtSec = if (prevSampleTime > 0 && nowMs > prevSampleTime)
            (nowMs - prevSampleTime) / 1000.0 else 0.0
        if (dtSec > 0) {
            // Bytes per second. For example, 5,000,000 new bytes over 2.5 s gives 2,000,000.0.
            map["download_speed"] = (nowRx - prevRxBytes) / dtSec
            map["upload_speed"]   = (nowTx - prevTxBytes) / dtSec
        } else {
            map["download_speed"] = 0.0
            map["upload_speed"]   = 0.0
        }
        // The baseline is stored on every call, including the first, so the next call measures
        // only the interval since this one.
        prevRxBytes   = nowRx
        prevTxBytes   = nowTx
        prevSampleTime = nowMs

        // These four values are cumulative byte counters taken from fresh reads, not rates, and
        // can differ slightly from nowRx/nowTx. Wi-Fi is the total less the mobile counters.
        val mobileTx = TrafficStats.getMobileTxBytes()
        val mobileRx = TrafficStats.getMobileRxBytes()
        map["wifi_sent"]    = TrafficStats.getTotalTxBytes() - mobileTx
        map["wifi_recv"]    = TrafficStats.getTotalRxBytes() - mobileRx
        map["mobile_sent"] = mobileTx
        map["mobile_recv"] = mobileRx

        // ── Battery (runtime, not static) ────────────────────────────────
        try {
            // Battery data is read again on each poll. A null intent or an exception leaves out
            // every battery key and low_power_mode.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (intent != null) {
                val level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val plugged= intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                map["battery_level"]   = if (scale > 0) level * 100 / scale else 0
                // Unlike collectDeviceInfo, both discharging and not-charging are labelled
                // "Unplugged" here.
                map["battery_state"]   = when (status) {
                    BatteryManager.BATTERY_STATUS_CHARGING    -> "Charging"
                    BatteryManager.BATTERY_STATUS_DISCHARGING -> "Unplugged"
                    BatteryManager.BATTERY_STATUS_FULL        -> "Full"
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING-> "Unplugged"
                    else -> "Unknown"
                }
                map["low_power_mode"] = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
            }
        } catch (_: Exception) {}

        // ── Screen brightness (runtime) ──────────────────────────────────
        try {
            // The three-argument getInt returns 128 when the setting is missing, which reports
            // 50%.
            val brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
            map["screen_brightness"] = (brightness * 100 / 255)
        } catch (_: Exception) {}

        return map
    }

    /**
     * Read CPU stats using multiple methods for maximum compatibility:
     * Method 1 — /proc/stat (delta)
     * Method 2 — /sys/devices/system/cpu/cpu*\/cpufreq/scaling_cur_freq (fallback)
     * Method 3 — /proc/loadavg (last resort)
     */
    private fun readCpuStats(): Map<String, Double> {
        // Method 1: /proc/stat
        val r1 = readProcStatStats()
        // The first non-null result wins. /proc/stat returns null when it is unreadable or
        // malformed, when all its counters are zero, or when no ticks passed since the last read.
        // In those cases that single call falls through to the frequency or load-average
        // estimates.
        if (r1 != null) return r1

        // Method 2: /sys cpufreq
        val r2 = readCpuFreqStats()
        if (r2 != null) return r2

        // Method 3: /proc/loadavg fallback
        return readLoadAvgStats()
    }

    private fun readProcStatStats(): Map<String, Double>? {
        return try {
            val raf = RandomAccessFile("/proc/stat", "r")
            val line = raf.readLine()
            raf.close()
            // Only the aggregate line counts. It starts with "cpu " (with a trailing space),
            // unlike the per-core "cpu0" lines.
            if (line == null || !line.startsWith("cpu ")) return null

            // After the whitespace split, parts[0] is the "cpu" label, and fields 1–7 are user,
            // nice, system, idle, iowait, irq and softirq. Any later fields are ignored.
            val parts = line.trim().split("\\s+".toRegex())
            if (parts.size < 8) return null

            val u  = parts[1].toLong(); val n  = parts[2].toLong(); val sys = parts[3].toLong()
            val idle = parts[4].toLong(); val io = parts[5].toLong(); val irq = parts[6].toLong()
            val sirq = parts[7].toLong()
            val total = u + n + sys + idle + io + irq + sirq

            // All zeros: treat as unavailable
            if (total == 0L) return null

            // The first valid read only stores the baseline and reports a fully idle CPU.
            if (!cpuBaselineSet) {
                prevUser = u; prevNice = n; prevSystem = sys; prevIdle = idle
                prevIowait = io; prevIrq = irq; prevSoftirq = sirq; cpuBaselineSet = true
                return mapOf("total" to 0.0, "user" to 0.0, "system" to 0.0, "idle" to 100.0)
            }

            // User time includes nice, and system time includes irq and softirq. Busy time (dB) is
            // everything except idle, so iowait counts as busy. For example, dU 30, dS 10, dIo 5
            // and dI 55 give dT 100, total 45%, user 30%, system 10% and idle 55%.
            val dU  = u + n - prevUser - prevNice
            val dS  = sys - prevSystem + irq - prevIrq + sirq - prevSoftirq
            val dIo = io - prevIowait
            val dI  = idle - prevIdle
            val dT  = dU + dS + dIo + dI
            val dB  = dT - dI

            // The baseline advances before the dT check, so a read with no elapsed ticks still
            // replaces the stored counters.
            prevUser = u; prevNice = n; prevSystem = sys; prevIdle = idle
            prevIowait = io; prevIrq = irq; prevSoftirq = sirq

            // dT is 0 when two reads fall within the same tick. The resulting null sends
            // readCpuStats to the fallbacks for that call.
            if (dT > 0) mapOf(
                "total"  to pct(dB,  dT.toDouble()),
                "user"   to pct(dU,  dT.toDouble()),
                "system" to pct(dS,  dT.toDouble()),
                "idle"   to pct(dI,  dT.toDouble())
            ) else null
        } catch (_: Exception) { null }
    }

    /**
     * Estimates usage from clock speed, not from load: each core's current frequency divided by
     * its maximum, averaged over the readable cores. For example, ratios of 0.5 and 0.25 give
     * 37.5%, split into user 22.5, system 11.25 and idle 62.5. Cores without cpufreq files, such
     * as offline cores, are skipped.
     */
    private fun readCpuFreqStats(): Map<String, Double>? {
        return try {
            // Read current freq and max freq for each CPU, estimate usage
            val cpuCount = Runtime.getRuntime().availableProcessors()
            var usedFreqSum = 0.0
            var validCores  = 0

            for (i in 0 until cpuCount) {
                try {
                    val curFile = File("/sys/devices/system/cpu/cpu$i/cpufreq/scaling_cur_freq")
                    val maxFile = File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                    if (curFile.exists() && maxFile.exists()) {
                        // A file that exists but does not hold a number skips only that core.
                        val cur = curFile.readText().trim().toLongOrNull() ?: continue
                        val max = maxFile.readText().trim().toLongOrNull() ?: continue
                        if (max > 0) {
                            usedFreqSum += cur.toDouble() / max
                            validCores++
                        }
                    }
                } catch (_: Exception) {}
            }

            // Null when no core could be read, which lets readLoadAvgStats run.
            if (validCores > 0) {
                val avgUsage = (usedFreqSum / validCores * 100.0).coerceIn(0.0, 100.0)
                // Split estimate: ~60% user, ~30% system
                mapOf(
                    "total"  to avgUsage,
                    "user"   to (avgUsage * 0.6).coerceIn(0.0, 100.0),
                    "system" to (avgUsage * 0.3).coerceIn(0.0, 100.0),
                    "idle"   to (100.0 - avgUsage).coerceIn(0.0, 100.0)
                )
            } else null
        } catch (e: Exception) {
            Log.d("DeviceInfoPlugin", "CPU freq read failed: ${e.message}")
            null
        }
    }

    /**
     * Divides the one-minute load average (the first field) by the core count. For example, a load
     * of 2.0 on 8 cores gives 25%. A load above the core count clamps to 100. This method never
     * returns null; on failure it reports an idle CPU.
     */
    private fun readLoadAvgStats(): Map<String, Double> {
        return try {
            val line = File("/proc/loadavg").readText().trim()
            val parts = line.split("\\s+".toRegex())
            val load1m = if (parts.isNotEmpty()) parts[0].toDoubleOrNull() ?: 0.0 else 0.0
            val cpuCount = Runtime.getRuntime().availableProcessors()
            val usagePct = (load1m / cpuCount * 100.0).coerceIn(0.0, 100.0)
            mapOf(
                "total"  to usagePct,
                "user"   to (usagePct * 0.6).coerceIn(0.0, 100.0),
                "system" to (usagePct * 0.3).coerceIn(0.0, 100.0),
                "idle"   to (100.0 - usagePct).coerceIn(0.0, 100.0)
            )
        } catch (e: Exception) {
            Log.e("DeviceInfoPlugin", "CPU: /proc/loadavg also failed: ${e.message}")
            mapOf("total" to 0.0, "user" to 0.0, "system" to 0.0, "idle" to 100.0)
        }
    }

    /**
     * Callers pass a nonzero total (dT > 0 is checked first). The result is clamped to 0–100.
     */
    private fun pct(part: Long, total: Double): Double =
        ((part.toDouble() / total) * 100.0).coerceIn(0.0, 100.0)

    /** Read /proc/meminfo and return map of key → value in bytes */
    private fun readMemInfo(): Map<String, Long> {
        // Each line has the form "Key:   value kB". The colon is stripped from the key, and the
        // value is multiplied by 1024 whatever unit follows it. An unparseable value is stored as
        // 0. If reading fails partway, the entries parsed so far are returned.
        val result = mutableMapOf<String, Long>()
        return try {
            val reader = BufferedReader(FileReader("/proc/meminfo"))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val parts = line!!.trim().split("\\s+".toRegex())
                if (parts.size >= 2) {
                    val key = parts[0].replace(":", "")
                    val value = parts[1].toLongOrNull() ?: 0L
                    result[key] = value * 1024L // kB → bytes
                }
            }
            reader.close()
            result
        } catch (_: Exception) { result }
    }

    /**
     * Kills every package in processes whose importance is cached or less important (a higher
     * number), skipping this app's own package. killBackgroundProcesses needs the
     * KILL_BACKGROUND_PROCESSES permission. Any exception, including a SecurityException, ends the
     * loop silently and also skips the gc calls.
     */
    private fun cleanRam() {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val procs = am.runningAppProcesses
            if (procs != null) {
                for (proc in procs) {
                    if (proc.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                        for (pkg in proc.pkgList) {
                            if (pkg != context.packageName) am.killBackgroundProcesses(pkg)
                        }
                    }
                }
            }
            // These gc requests affect only this process's own heap.
            System.gc()
            Runtime.getRuntime().gc()
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Must match the channel name used on the Dart side, or calls from Dart will find no
         * handler.
         */
        const val CHANNEL = "com.watereject.device_info_v2"
    }
}
