// Stand-in for the Flutter mobile-ads plugin's NativeAdFactory (an ad service, not rebuilt here).
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Declares one method that turns a loaded NativeAd and optional string-keyed custom options into a
 * NativeAdView.
 */
interface NativeAdFactory {
    fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String?, Any?>?): NativeAdView
}
