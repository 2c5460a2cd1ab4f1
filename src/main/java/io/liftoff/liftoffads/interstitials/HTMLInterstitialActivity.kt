package io.liftoff.liftoffads.interstitials

import ads.internal.MraidWebView
import ads.interstitial.InterstitialActivity
import android.os.Bundle
import android.view.View
import app.ads.Event

/**
 * Shows an HTML (MRAID) ad. The page's MRAID commands reach the base class through MraidWebView.
 */
class HTMLInterstitialActivity : InterstitialActivity() {
    private var webView: MraidWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = setUpWebView(ad?.html ?: return)
    }

    override fun onPageLoaded() {
        val webView = webView ?: return
        webView.visibility = View.VISIBLE
        webView.setMRAIDViewable(true)
        eventBus?.post(Event(Event.EventType.IMPRESSION))
        onCreativeShown()
    }
}
