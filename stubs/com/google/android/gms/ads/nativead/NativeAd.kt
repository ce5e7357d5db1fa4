// Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service, not rebuilt here): the assets
// of one loaded ad. The Dart side's stand-in makes one with the assets it wants shown.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

/**
 * Built directly from its assets, unlike the SDK's abstract NativeAd, which only an ad load
 * yields.
 */
class NativeAd(
    val headline: String?,
    val body: String? = null,
    val icon: Image? = null,
    val advertiser: String? = null,
    val callToAction: String? = null,
) {
    class Image(val drawable: Drawable?)
}
