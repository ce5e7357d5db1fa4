// Stand-in for the Google Mobile Ads SDK's NativeAdView (an ad service, not rebuilt here): the
// root of a native ad's layout, which knows its asset views and the ad bound to them.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var iconView: View? = null
    var advertiserView: View? = null
    var callToActionView: View? = null
    private var boundAd: NativeAd? = null

    /**
     * Only stores the ad; the SDK's view also starts tracking the ad's impressions and clicks.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        boundAd = nativeAd
    }
}
