/*
 * Sets up the ad SDK when the activity is created, then creates a banner view and an interstitial
 * and loads each of them once. The banner is placed as the only child of a LinearLayout. The
 * interstitial is shown by its listener as soon as that listener reports the ad as loaded. Both
 * listeners print every callback they receive, so the console is the only place the results
 * appear.
 */
package example

import ads.internal.BannerSize
import ads.interstitial.InterstitialController
import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import app.ads.AdSdk
import io.liftoff.liftoffads.banners.BannerView

/**
 * An app that shows an interstitial as soon as it has loaded, with a banner at the top of its
 * screen, and prints what the SDK tells it.
 */
class ExampleActivity : Activity() {
    private val interstitialListener = object : InterstitialController.Listener {
        override fun onInterstitialLoaded(controller: InterstitialController) {
            println("interstitial loaded")
            // Showing the ad from inside the loaded callback puts the interstitial on screen as
            // soon as it is ready. No other code in this activity calls showAd.
            controller.showAd()
        }
        override fun onInterstitialShown(controller: InterstitialController) = println("interstitial shown")
        override fun onInterstitialImpression(controller: InterstitialController) = println("interstitial impression")
        override fun onInterstitialClicked(controller: InterstitialController) = println("interstitial clicked")
        override fun onInterstitialDismissed(controller: InterstitialController) = println("interstitial dismissed")
        override fun onRewardEarned(controller: InterstitialController) = println("reward earned")
        override fun onInterstitialFailed(controller: InterstitialController, message: String) = println("interstitial failed: $message")
        override fun onInterstitialDisplayFailed(controller: InterstitialController, message: String) = println("interstitial display failed: $message")
    }

    private val bannerListener = object : BannerView.Listener {
        override fun onBannerLoaded(banner: BannerView) = println("banner loaded")
        override fun onBannerImpression(banner: BannerView) = println("banner impression")
        override fun onBannerClicked(banner: BannerView) = println("banner clicked")
        override fun onBannerFailed(banner: BannerView, message: String) = println("banner failed: $message")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdSdk.initialize(this, API_KEY)
        AdSdk.setLogLevel(AdSdk.LogLevel.INFO)

        // The banner and the interstitial use the same ad unit ID, "html". BannerSize.PHONE_BANNER
        // decides the dp size that the banner asks the server for.
        val banner = AdSdk.createBannerView(this, "html", BannerSize.PHONE_BANNER, bannerListener)
        // addView's width and height are in pixels, so the banner fills the layout's width and is
        // 150 px tall whatever the screen density.
        setContentView(LinearLayout(this).apply { addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, 150) })
        // A null payload makes BannerView request its ad from the ad server, rather than read an
        // encrypted ad response.
        banner.load(null)

        // The controller is not kept in a field. After this line it is reached only through the
        // controller argument of the listener's callbacks.
        AdSdk.createInterstitial(this, "html", interstitialListener).load(null)
    }

    companion object {
        /**
         * The key is a public constant so that ExampleRun can start its ad server with the same
         * key.
         */
        const val API_KEY = "example-api-key"
    }
}
