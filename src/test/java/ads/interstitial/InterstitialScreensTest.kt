/*
 * Drives every interstitial screen end to end. Each test loads an ad unit from the test server and
 * starts the screen that the controller launches. It then moves the page, the video player or the
 * clock forward through Device. Finally it checks the listener callbacks recorded in calls and the
 * paths the server received. The screens covered are HTML, unified and VAST, together with clicks,
 * the close countdown, rewards, timeouts and expiry.
 */
package ads.interstitial

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.util.Base64
import app.ads.AdSdk
import app.ads.ClickEvent
import app.ads.Event
import app.ads.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import protocol.Api
import device.util.XorCipher
import io.liftoff.liftoffads.interstitials.VASTInterstitialActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.Device
import java.io.IOException
import java.net.URL

class InterstitialScreensTest : SdkTest() {
    private val calls = Calls()

    private fun show(adUnitID: String): InterstitialActivity {
        loaded(adUnitID, calls).showAd()
        // showAd only asks to start the screen. Device.startNext launches it from the host
        // activity.
        return Device.startNext(activity) as InterstitialActivity
    }

    /**
     * The first child of the content view is the screen's own layout, whose visibility and
     * children the tests check.
     */
    private fun root(screen: InterstitialActivity) =
        screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun page(screen: InterstitialActivity) = Device.webView(screen.window.decorView)!!

    /** The stand-in's VAST video, as the player opens it. */
    private fun video() = DataSource.toDataSource("${server.address}/media/video.mp4")

    /** The close control, once the countdown has shown it. */
    private fun closeControl(screen: InterstitialActivity) =
        (0 until root(screen).childCount).map { root(screen).getChildAt(it) }
            .single { it is ImageView && it.hasOnClickListeners() }

    @Test
    fun htmlAdShowsAndPostsItsImpression() {
        val screen = show("html")
        // The HTML screen stays invisible until its page has finished loading.
        assertEquals(View.INVISIBLE, root(screen).visibility)
        Device.finishPage(page(screen))
        Device.runUntil { server.hits.isNotEmpty() }
        assertEquals(View.VISIBLE, root(screen).visibility)
        assertEquals(listOf("loaded", "shown", "impression"), calls.calls)
        // Here the server's only hit is the impression, sent once the page had loaded.
        assertEquals(listOf("/impression/html"), server.hits)
    }

    @Test
    fun htmlAdFollowsItsMraidCommands() {
        val screen = show("html")
        val page = page(screen)
        Device.finishPage(page)
        Device.postMessage(page, """{"command": "open", "url": "${server.address}/landing"}""")
        // An open command that comes before any tap starts no activity and reports no click.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        Device.postMessage(page, """{"command": "setOrientationProperties", "allowOrientationChange": true, "forceOrientation": "landscape"}""")
        // Forcing landscape maps to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.requestedOrientation)
        Device.postMessage(page, """{"command": "liftoffTrackOpen", "url": "${server.address}/track/open"}""")
        Device.runUntil { "/track/open" in server.hits }
        Device.tap(page)
        Device.postMessage(page, """{"command": "open", "url": "${server.address}/landing"}""")
        // After a tap, the same open command launches the landing URL and reports one click.
        assertEquals(Uri.parse("${server.address}/landing"), shadowOf(activity).nextStartedActivity.data)
        Device.postMessage(page, """{"command": "close"}""")
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "impression", "clicked", "dismissed"), calls.calls)
    }

    @Test
    fun aSyntaxErrorFailsTheAd() {
        val screen = show("html")
        val page = page(screen)
        shadowOf(page).webChromeClient.onConsoleMessage(ConsoleMessage("Uncaught SyntaxError: x", "", 1, ConsoleMessage.MessageLevel.ERROR))
        assertTrue(screen.isFinishing)
        // Passing 5 s adds no timeout failure to the list.
        Device.pass(5_000)
        assertEquals(listOf("loaded", "shown", "display failed: Uncaught SyntaxError: x (line 1)", "dismissed"), calls.calls)
    }

    @Test
    fun unifiedAdShowsTracksAndClicksThrough() {
        val screen = show("unified")
        val page = page(screen)
        Device.finishPage(page)
        // For a unified ad, a finished page alone does not reveal the screen; the wrapper "loaded"
        // event does.
        assertEquals(View.INVISIBLE, root(screen).visibility)
        for (event in listOf("loaded", "impression")) {
            Device.postMessage(page, """{"command": "liftoffTrackWrapperEvent", "event": "$event"}""")
        }
        for (name in listOf("first", "second")) {
            Device.postMessage(page, """{"command": "liftoffTrackWrapperEvent", "event": "requestTracker", "url": "${server.address}/track/$name"}""")
        }
        Device.tap(page)
        Device.postMessage(page, """{"command": "open", "url": "${server.address}/landing"}""")
        Device.runUntil { server.hits.size == 3 }
        assertEquals(View.VISIBLE, root(screen).visibility)
        // The hits are the impression first, then the two tracker URLs in the order they were
        // posted.
        assertEquals(listOf("/impression/unified", "/track/first", "/track/second"), server.hits)
        assertEquals(listOf("loaded", "shown", "impression", "clicked"), calls.calls)
        // An "adFailed" wrapper event fails the display with its message and finishes the screen.
        Device.postMessage(page, """{"command": "liftoffTrackWrapperEvent", "event": "adFailed", "reason": 3, "message": "gone"}""")
        assertTrue(screen.isFinishing)
        assertEquals(listOf("display failed: gone", "dismissed"), calls.calls.takeLast(2))
    }

    @Test
    fun vastAdPlaysTracksShowsItsCompanionAndClicksThrough() {
        // A 20 s video puts the quartiles at 5, 10 and 15 s.
        ShadowMediaPlayer.addMediaInfo(video(), ShadowMediaPlayer.MediaInfo(20_000, 0))
        val screen = show("vast")
        Device.runUntil { "/impression/vast" in server.hits }
        for (quartile in listOf("FIRST_QUARTILE", "MIDPOINT", "THIRD_QUARTILE")) {
            // Each 5 s step crosses the next quartile, and the test waits until that quartile's
            // tracking hit arrives.
            Device.pass(5_000)
            Device.runUntil { "/track/video/$quartile" in server.hits }
        }
        // Another 6 s takes the video past its 20 s end, which fires COMPLETE and loads the
        // companion page that finishPage then completes.
        Device.pass(6_000)
        Device.finishPage(page(screen))
        Device.runUntil { "/track/companion/CREATIVE_VIEW" in server.hits }
        val button = (0 until root(screen).childCount).map { root(screen).getChildAt(it) }.single { it is Button } as Button
        assertEquals("Install", button.text)
        button.performClick()
        Device.runUntil { "/landing" in server.hits }
        // The button's click hits the landing path on the server and then opens the store app.
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
        assertEquals(
            listOf("CREATIVE_VIEW", "START").map { "/track/video/$it" } + "/impression/vast" +
                listOf("FIRST_QUARTILE", "MIDPOINT", "THIRD_QUARTILE", "COMPLETE").map { "/track/video/$it" } +
                "/track/companion/CREATIVE_VIEW" + "/landing",
            server.hits
        )
        assertEquals(listOf("loaded", "shown", "impression", "clicked"), calls.calls)
    }

    @Test
    fun aClosedVideoScreenStopsItsPlayersTimer() {
        ShadowMediaPlayer.addMediaInfo(video(), ShadowMediaPlayer.MediaInfo(20_000, 0))
        loaded("vast", calls).showAd()
        // java.util.Timer threads are named "Timer-N" by default, so the test counts threads with
        // that prefix.
        fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val before = timerThreads()
        val screen = Robolectric.buildActivity(VASTInterstitialActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val started = timerThreads() - before.toSet()
        screen.destroy()
        started.forEach { it.join(1_000) }
        // Exactly one timer thread is started by the screen, and it has ended within a second of
        // destroy.
        assertEquals(1, started.size)
        assertEquals(emptyList<Thread>(), started.filter { it.isAlive })
    }

    @Test
    fun aPlayerFailureFailsTheAd() {
        // The player throws when it opens the video, which fails the ad.
        ShadowMediaPlayer.addException(video(), IOException("unreadable"))
        val screen = show("vast")
        // The third callback is the display failure, after "loaded" and "shown".
        Device.runUntil { calls.calls.size == 3 }
        assertTrue(screen.isFinishing)
        assertEquals("display failed: Video playback failed", calls.calls[2])
    }

    @Test
    fun clicksOpenByTheirTypeAndHost() {
        val screen = show("html")
        val bus = screen.eventBus!!
        // A BROWSER click opens the URL with ACTION_VIEW.
        bus.post(ClickEvent(URL("https://example.com/page"), Event.ClickType.BROWSER))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        bus.post(ClickEvent(URL("${server.address}/landing"), Event.ClickType.PLAY_STORE))
        // A PLAY_STORE click on the server's landing path opens the store details page for the app
        // and also hits the landing path.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"), shadowOf(activity).nextStartedActivity.data)
        Device.runUntil { "/landing" in server.hits }
        bus.post(ClickEvent(URL("https://example.com/store"), Event.ClickType.PLAY_STORE))
        // A PLAY_STORE click to any other host opens its URL as given.
        assertEquals(Uri.parse("https://example.com/store"), shadowOf(activity).nextStartedActivity.data)
        // There is no impression because the page never finished loading, and each of the three
        // clicks is reported.
        assertEquals(listOf("loaded", "shown", "clicked", "clicked", "clicked"), calls.calls)
    }

    @Test
    fun theCloseControlShowsAfterTheCountdownAndDismisses() {
        val screen = show("html")
        Device.finishPage(page(screen))
        Device.pass(4_500)
        // At 4.5 s after the page has loaded, no child of the layout is clickable yet.
        assertEquals(0, (0 until root(screen).childCount).count { root(screen).getChildAt(it).hasOnClickListeners() })
        Device.pass(500)
        // At 5 s the close control exists, and clicking it dismisses the screen.
        closeControl(screen).performClick()
        assertTrue(screen.isFinishing)
        assertEquals("dismissed", calls.calls.last())
    }

    @Test
    fun aRewardedAdGrantsItsRewardAfterItsDelay() {
        val screen = show("rewarded")
        Device.finishPage(page(screen))
        Device.pass(10_000)
        // After 10 s the rewarded ad reports the reward.
        assertEquals(listOf("loaded", "shown", "impression", "reward"), calls.calls)
        closeControl(screen).performClick()
        assertEquals("dismissed", calls.calls.last())
    }

    /** Shows a rewarded ad and taps its close control 5 s in, before the reward: the dialog that asks. */
    private fun closeRewardedAdEarly(): AlertDialog {
        val screen = show("rewarded")
        Device.finishPage(page(screen))
        Device.pass(5_000)
        closeControl(screen).performClick()
        // The close tap at 5 s opens a confirmation dialog instead of dismissing the screen.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun closingARewardedAdEarlyAsksFirst() {
        val dialog = closeRewardedAdEarly()
        assertEquals("Close the ad?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The negative button closes the ad, and no reward follows even after another 10 s.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Device.pass(10_000)
        assertEquals(listOf("loaded", "shown", "impression", "dismissed"), calls.calls)
    }

    @Test
    fun continuingARewardedAdResumesItsTimers() {
        val dialog = closeRewardedAdEarly()
        Device.pass(10_000)
        // While the dialog is open, 10 s pass with no reward, so the reward timer is held.
        assertEquals(listOf("loaded", "shown", "impression"), calls.calls)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.pass(10_000)
        // The positive button continues the ad, and the reward arrives within the next 10 s.
        assertEquals("reward", calls.calls.last())
    }

    @Test
    fun aMarkupWithNoScreenFailsTheDisplay() {
        AdSdk.initialize(activity, KEY)
        // The html creative is rebuilt with native markup.
        val native = server.creatives.getValue("html").toBuilder().setNative(Api.Native.getDefaultInstance())
        val controller = AdSdk.createInterstitial(activity, "native", calls)
        val batch = Api.AdResponseBatch.newBuilder().addAdResponses(native).build()
        // The batch is turned into the form load() takes as a payload: serialized, passed through
        // XorCipher, then Base64-encoded.
        controller.load(Base64.encodeToString(XorCipher.xorWithKey(batch.toByteArray()), Base64.DEFAULT))
        controller.showAd()
        // Native markup has no screen, so showAd fails the display with UNKNOWN_CREATIVE_TYPE and
        // starts no activity.
        assertEquals(listOf("loaded", "display failed: UNKNOWN_CREATIVE_TYPE"), calls.calls)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anAdThatNeverShowsTimesOut() {
        show("html")
        Device.pass(5_000)
        // The screen was shown, but its page never finished loading, so after 5 s the display
        // fails with a timeout.
        assertTrue("display failed: Ad timed out after 5 seconds" in calls.calls)
    }

    @Test
    fun aDestroyedControllerNoLongerTimesOut() {
        loaded("html", calls).apply { showAd(); destroy() }
        Device.pass(5_000)
        // After destroy, the 5 s timeout no longer reports anything.
        assertEquals(listOf("loaded", "shown"), calls.calls)
    }

    @Test
    fun anAdNotShownInItsLifetimeExpires() {
        loaded("html", calls)
        Device.pass(3_600_000)
        // An ad that is loaded but not shown for an hour is reported as expired.
        assertEquals(listOf("loaded", "display failed: ad was not displayed before it expired"), calls.calls)
    }
}
