/*
 * Tests BannerView, created through AdSdk.createBannerView, against the local ad server. It covers
 * fixed and flexible sizes, an impression once the page has finished and the banner is visible, a
 * click, and failure for a unit with no ads or with VAST. A shared listener records every callback
 * in calls, and the assertions compare that list in order with the server's hits and ad requests.
 */
package io.liftoff.liftoffads.banners

import ads.internal.BannerSize
import android.net.Uri
import android.view.ViewGroup
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.ads.AdSdk
import app.ads.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Device

class BannerViewTest : SdkTest() {
    private val calls = mutableListOf<String>()

    private val listener = object : BannerView.Listener {
        override fun onBannerLoaded(banner: BannerView) { calls += "loaded" }
        override fun onBannerFailed(banner: BannerView, message: String) { calls += "failed: $message" }
        override fun onBannerImpression(banner: BannerView) { calls += "impression" }
        override fun onBannerClicked(banner: BannerView) { calls += "clicked" }
    }

    /** A banner of [size] in the app's layout, loaded with [adUnitID]. */
    private fun banner(adUnitID: String, size: BannerSize): BannerView {
        AdSdk.initialize(activity, KEY)
        // Remembering the count lets runUntil wait for this banner's own first callback, since
        // calls also holds callbacks from earlier banners.
        val before = calls.size
        val banner = AdSdk.createBannerView(activity, adUnitID, size, listener)
        activity.setContentView(FrameLayout(activity).apply { addView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150)) })
        banner.load(null)
        Device.runUntil { calls.size > before }
        return banner
    }

    @Test
    fun bannersOfFixedAndFlexibleSizesLoadShowAndPostTheirImpressionOnce() {
        // After each banner's page finishes and its impression hit arrives, a relayout and a
        // further second of looping give a repeated impression the chance to show up in the counts
        // below.
        for (size in listOf(BannerSize.PHONE_BANNER, BannerSize.MRECT_FLEX_WIDTH)) {
            val banner = banner("html", size)
            Device.finishPage(Device.webView(banner)!!)
            Device.runUntil { "/impression/html" in server.hits }
            banner.requestLayout()
            Device.runUntil(1) { false }
            banner.destroy()
        }
        assertEquals(listOf("loaded", "impression", "loaded", "impression"), calls)
        assertEquals(listOf("/impression/html", "/impression/html"), server.hits)
        val sizes = server.adRequests.map { it.size.width to it.size.height }
        // PHONE_BANNER asks for 320 by 50, while MRECT_FLEX_WIDTH asks for the window's width by
        // 250.
        assertEquals(listOf(320 to 50, activity.window.decorView.width to 250), sizes)
    }

    @Test
    fun aBannerScrolledOutOfSightPostsItsImpressionOnceScrolledIn() {
        AdSdk.initialize(activity, KEY)
        val banner = AdSdk.createBannerView(activity, "html", BannerSize.PHONE_BANNER, listener)
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 200)
            addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, 150)
        }
        val scroll = ScrollView(activity).apply { addView(column) }
        // The scroll view is 100 px tall and the banner sits below a 200 px spacer, so it starts
        // out of sight. Scrolling to 200 later brings the banner's top 100 of 150 px into view.
        activity.setContentView(FrameLayout(activity).apply { addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, 100) })
        banner.load(null)
        Device.runUntil { calls.isNotEmpty() }
        Device.finishPage(Device.webView(banner)!!)
        Device.pass(100)
        assertEquals(listOf("loaded"), calls)
        scroll.scrollTo(0, 200)
        // Robolectric draws the window again only after a layout.
        scroll.requestLayout()
        Device.pass(100)
        assertEquals(listOf("loaded", "impression"), calls)
    }

    @Test
    fun aTapThenAnOpenIsAClick() {
        val banner = banner("html", BannerSize.PHONE_BANNER)
        val page = Device.webView(banner)!!
        Device.finishPage(page)
        Device.tap(page)
        // After a tap, the page's open command starts an activity for the URL, and the banner
        // reports a click.
        Device.postMessage(page, """{"command": "open", "url": "${server.address}/landing"}""")
        assertEquals(Uri.parse("${server.address}/landing"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(listOf("loaded", "impression", "clicked"), calls)
    }

    @Test
    fun aBannerFailsWithoutAnHtmlAd() {
        // Each call returns after the banner's first callback. The first unit yields no ads, and
        // the second yields a VAST ad, which banners reject.
        banner("nothing-here", BannerSize.PHONE_BANNER)
        banner("vast", BannerSize.PHONE_BANNER)
        assertEquals(listOf("failed: No ads returned for ad unit ID nothing-here", "failed: Banner cannot show VAST"), calls)
    }
}
