package ads.interstitial

import app.ads.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Device

class InterstitialScreensTest : SdkTest() {
    @Test
    fun htmlAdShowsAndPostsItsImpression() {
        val calls = Calls()
        val controller = loaded("html", calls)
        controller.showAd()
        val screen = Device.startNext(activity)
        Device.finishPage(Device.webView(screen.window.decorView)!!)
        Device.runUntil { server.hits.isNotEmpty() }
        assertEquals(listOf("loaded", "shown", "impression"), calls.calls)
        assertEquals(listOf("/impression/html"), server.hits)
    }
}
