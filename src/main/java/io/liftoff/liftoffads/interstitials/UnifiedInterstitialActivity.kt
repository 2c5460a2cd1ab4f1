package io.liftoff.liftoffads.interstitials

import ads.internal.MraidWebView
import ads.interstitial.InterstitialActivity
import android.os.Bundle
import android.view.View
import app.ads.Event
import app.ads.MetricEvent

/**
 * Shows a unified HTML ad, whose page drives the screen through its wrapper events.
 */
class UnifiedInterstitialActivity : InterstitialActivity() {
    private var webView: MraidWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = setUpWebView(ad?.unifiedHTML ?: return)
    }

    override fun onLoaded() {
        webView?.visibility = View.VISIBLE
        onCreativeShown()
    }

    override fun onImpression() {
        eventBus?.post(Event(Event.EventType.IMPRESSION))
    }

    override fun onReward() {
        // The page says the reward is earned: the reward timer fires now instead of at its delay.
        rewardTimer?.complete()
    }

    override fun onMetric(evt: MetricEvent) {
        eventBus?.post(evt)
    }
}
