/*
 * Checks the native ad factory that MainActivity registers under NATIVE_AD_FACTORY_ID. An ad with
 * every asset must come back with each asset in the matching view of the layout. An ad with only a
 * headline must still have the other asset views, but hidden.
 */
package app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdFactoryImplTest {
    /**
     * setup() runs onCreate, which makes the engine and calls configureFlutterEngine, so the
     * factory is registered before any test loads an ad.
     */
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine

    /**
     * The !! fails the test at once when no factory is registered under that id.
     */
    private fun load(ad: NativeAd) = GoogleMobileAdsPlugin.loadNativeAd(engine, MainActivity.NATIVE_AD_FACTORY_ID, ad)!!

    @Test
    fun adAssetsFillTheLayoutsViewsAndMissingOnesAreHidden() {
        val icon = ColorDrawable(Color.BLUE)
        val view = load(NativeAd("Headline", "Body", NativeAd.Image(icon), "Advertiser", "Install"))

        assertSame(view.findViewById<TextView>(R.id.ad_headline), view.headlineView)
        assertEquals("Headline", (view.headlineView as TextView).text)
        assertEquals("Body", (view.bodyView as TextView).text)
        assertSame(icon, (view.iconView as ImageView).drawable)
        assertEquals("Advertiser", (view.advertiserView as TextView).text)
        assertEquals("Install", (view.callToActionView as TextView).text)
        assertSame(view.findViewById<View>(R.id.ad_call_to_action), view.callToActionView)
        listOf(view.bodyView, view.iconView, view.advertiserView, view.callToActionView).forEach { assertEquals(View.VISIBLE, it!!.visibility) }

        val bare = load(NativeAd("Only a headline"))
        assertEquals("Only a headline", (bare.headlineView as TextView).text)
        // The !! also requires each asset view to exist when its asset is missing.
        listOf(bare.bodyView, bare.iconView, bare.advertiserView, bare.callToActionView).forEach { assertEquals(View.GONE, it!!.visibility) }
    }
}
