// Stand-in for the Flutter mobile-ads plugin (an ad service, not rebuilt here): it keeps the native
// ad factories registered on each engine, and a native ad loaded for a factory id is handed to the
// factory registered under that id, which makes its view.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine
import java.util.WeakHashMap

/**
 * Ads come only from loadNativeAd; the real plugin loads them through the SDK at the Dart side's
 * request.
 */
object GoogleMobileAdsPlugin {
    private val factories = WeakHashMap<FlutterEngine, MutableMap<String, NativeAdFactory>>()

    fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory): Boolean =
        factories.getOrPut(engine) { mutableMapOf() }.putIfAbsent(factoryId, factory) == null

    /** The view of [nativeAd] made by the factory under [factoryId], or null when none is registered. */
    fun loadNativeAd(engine: FlutterEngine, factoryId: String, nativeAd: NativeAd, customOptions: Map<String?, Any?>? = null): NativeAdView? =
        factories[engine]?.get(factoryId)?.createNativeAd(nativeAd, customOptions)
}
