/*
 * Base class that gives each test an uninitialized SDK, a local AdServer built with KEY and a
 * freshly built activity. Before each test it clears AdSdk's singleton fields by reflection and
 * points the app.ads.server property at the new server; after each test it closes the server.
 * loaded wraps the common initialize, create and load sequence and waits for its outcome.
 */
package app.ads

import ads.interstitial.InterstitialController
import android.app.Activity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AdServer
import stubs.Device

/**
 * Each test starts with an SDK that was never initialized, an ad server stand-in and an app's
 * activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var server: AdServer
    lateinit var activity: Activity

    @Before
    fun startServer() {
        // Without this reset, an initialize from an earlier test would stay in force and later
        // initialize calls would be ignored. The log level is not among these fields.
        for ((field, value) in listOf("apiKey" to null, "config" to null, "store" to null, "initialized" to false)) {
            AdSdk::class.java.getDeclaredField(field).apply { isAccessible = true }.set(AdSdk, value)
        }
        server = AdServer(KEY)
        System.setProperty("app.ads.server", server.address)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        server.close()
    }

    /** Records the listener's callbacks, in order. */
    class Calls : InterstitialController.Listener {
        val calls = mutableListOf<String>()
        override fun onInterstitialLoaded(controller: InterstitialController) { calls += "loaded" }
        override fun onInterstitialImpression(controller: InterstitialController) { calls += "impression" }
        override fun onInterstitialShown(controller: InterstitialController) { calls += "shown" }
        override fun onInterstitialDismissed(controller: InterstitialController) { calls += "dismissed" }
        override fun onInterstitialFailed(controller: InterstitialController, message: String) { calls += "failed: $message" }
        override fun onInterstitialDisplayFailed(controller: InterstitialController, message: String) { calls += "display failed: $message" }
        override fun onInterstitialClicked(controller: InterstitialController) { calls += "clicked" }
        override fun onRewardEarned(controller: InterstitialController) { calls += "reward" }
    }

    /** Initializes the SDK and loads [adUnitID] from the stand-in. */
    fun loaded(adUnitID: String, calls: Calls = Calls()): InterstitialController {
        AdSdk.initialize(activity, KEY)
        val controller = AdSdk.createInterstitial(activity, adUnitID, calls)
        controller.load(null)
        // Waits up to 10 s for the first callback, loaded or failed. The result of runUntil is
        // ignored, so this returns whether or not a callback came.
        Device.runUntil { calls.calls.isNotEmpty() }
        return controller
    }

    companion object {
        const val KEY = "test-api-key"
    }
}
