/*
 * Configures the Flutter engine this activity hosts: after the base setup it adds the four app
 * plugins to the engine's registry, which attaches each one, and then registers the native ad view
 * factory.
 */
package app

import app.audio.DeviceInfoPlugin
import app.audio.NativeAdFactoryImpl
import app.audio.NoiseMeterPlugin
import app.audio.TonePlugin
import app.audio.VibrationPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(TonePlugin())
        flutterEngine.plugins.add(NoiseMeterPlugin())
        flutterEngine.plugins.add(VibrationPlugin())
        flutterEngine.plugins.add(DeviceInfoPlugin())
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, NATIVE_AD_FACTORY_ID, NativeAdFactoryImpl(this))
    }

    companion object {
        /**
         * Dart code must name this same factory id when it asks for a native ad.
         */
        const val NATIVE_AD_FACTORY_ID = "nativeAd"
    }
}
