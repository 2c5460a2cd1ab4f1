package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AdServer
import stubs.Device

/**
 * Runs the example app under Robolectric, against the ad server stand-in, until both of its ads
 * have made their impression; the device stand-in plays the phone (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AdServer(ExampleActivity.API_KEY).use { server ->
            System.setProperty("app.ads.server", server.address)
            val app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            Device.runUntil { shadowOf(app).peekNextStartedActivity() != null }
            val interstitial = Device.startNext(app)
            Device.runUntil { Device.webView(app.window.decorView) != null }
            for (screen in listOf(app, interstitial)) {
                Device.finishPage(Device.webView(screen.window.decorView)!!)
            }
            Device.runUntil { server.hits.count { it.startsWith("/impression/") } == 2 }
        }
    }
}
