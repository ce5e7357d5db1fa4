/*
 * Builds the view for a native ad passed in through the Flutter mobile ads plugin. It inflates the
 * native_ad layout and fills the headline, body, icon, advertiser and call-to-action views from
 * the NativeAd. Each view is registered on the NativeAdView, and then the ad itself is bound to
 * the view.
 */
package app.audio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.NativeAdFactory

class NativeAdFactoryImpl( private val context: Context ) : NativeAdFactory {
    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: Map<String?, Any?>?
    ): NativeAdView {

        // With a null root, the inflated layout is not attached to any parent; the caller receives
        // it as the return value.
        val adView = LayoutInflater.from(context)
                                  .inflate(R.layout.native_ad, null) as NativeAdView

        // The headline is set without a null check, unlike the optional assets below.
        val headline = adView.findViewById<TextView>(R.id.ad_headline).apply {
            text = nativeAd.headline
        }
        adView.headlineView = headline

        // Optional assets that are null are set to GONE so they take no space, and VISIBLE is set
        // explicitly otherwise.
        val body = adView.findViewById<TextView>(R.id.ad_body).apply{
            if(nativeAd.body != null) {
                text = nativeAd.body
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        adView.bodyView = body

        val icon = adView.findViewById<ImageView>(R.id.ad_icon).apply {
            if(nativeAd.icon != null) {
                setImageDrawable(nativeAd.icon!!.drawable)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        adView.iconView = icon

        val advertiser = adView.findViewById<TextView>(R.id.ad_advertiser).apply {
            if(nativeAd.advertiser != null) {
                text = nativeAd.advertiser
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        adView.advertiserView = advertiser


        val cta = adView.findViewById<Button>(R.id.ad_call_to_action).apply{
            if(nativeAd.callToAction != null) {
                text = nativeAd.callToAction
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        adView.callToActionView = cta


        // Runs only after every asset view above has been assigned to adView.
        adView.setNativeAd(nativeAd)

        return adView
    }
}
