/*
 * Loads one HTML ad into a web view that fills the frame, and reports load, failure, impression
 * and click to its Listener. The flow runs from load() to AdLoader, whose callback
 * onAdLoaderResult checks the markup, builds the web view and hands it the HTML. From then on
 * mraidListener handles page load, URL opens, tracking requests and errors. The impression waits
 * until the page has loaded and the view is visible on screen; visibility is checked again on
 * every pre-draw until it passes. state goes IDLE, LOADING, READY, COMPLETED, or to FAILED from
 * any step, and load() acts only from IDLE.
 */
package io.liftoff.liftoffads.banners

import ads.internal.AdEvent
import ads.internal.AdLoader
import ads.internal.AdTimingLogger
import ads.internal.BannerSize
import ads.internal.BatchingLogger
import ads.internal.Dimensions
import ads.internal.MraidListener
import ads.internal.MraidWebView
import ads.internal.UrlParser
import ads.interstitial.WrappedException
import ads.interstitial.createWebView
import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.ads.Ad
import app.ads.AdSdk
import app.ads.AdState
import app.ads.ClickEvent
import app.ads.ClickHandler
import app.ads.ErrorEvent
import app.ads.Event
import app.ads.FailEvent
import app.ads.HttpClient
import app.ads.SdkError
import app.ads.withMessage
import app.ads.withThrowable
import device.util.ViewVisibility
import protocol.Api
import protocol.Api.SdkErrorMessage.Reason as ErrorCode
import java.net.URL

/**
 * A banner ad of a [BannerSize], for an app to add to its layout. Like an interstitial it loads
 * once; it shows HTML ads only.
 */
class BannerView(
    private val activity: Activity,
    private val adUnitID: String,
    private val size: BannerSize,
    private val listener: Listener
) : FrameLayout(activity) {
    /**
     * The same logger receives the ad info, every error and the timing metrics. destroy() closes
     * it.
     */
    private val logger = BatchingLogger(activity, adUnitID)
    private val timingLogger = AdTimingLogger(logger)
    private val urlParser = UrlParser { logger.logError(it.error) }
    /**
     * load() acts only while this is IDLE, so once a banner has left IDLE it ignores every later
     * load call.
     */
    private var state = AdState.IDLE
    private var ad: Ad? = null
    private var webView: MraidWebView? = null
    /**
     * Both onPageLoaded and the pre-draw listener call postImpressionIfVisible, so this flag is
     * what keeps the impression to one.
     */
    private var impressionPosted = false

    // Registered once the page has loaded: the impression waits for it to be on screen.
    private val impressionCheck = ViewTreeObserver.OnPreDrawListener {
        postImpressionIfVisible()
        true
    }

    interface Listener {
        fun onBannerLoaded(banner: BannerView)

        /**
         * Called when the banner fails to load or to show its ad.
         */
        fun onBannerFailed(banner: BannerView, message: String)

        fun onBannerImpression(banner: BannerView)
        fun onBannerClicked(banner: BannerView)
    }

    private val mraidListener = object : MraidListener {
        override fun onPageLoaded() {
            webView?.visibility = View.VISIBLE
            // The banner may not be on screen yet when its page loads, so pre-draw passes keep
            // re-checking. The direct call below covers a banner that is already visible.
            viewTreeObserver.addOnPreDrawListener(impressionCheck)
            postImpressionIfVisible()
        }

        override fun onOpenUrl(url: URL) {
            // A URL open that arrives before an ad has been stored does nothing.
            val ad = ad ?: return
            timingLogger.recordEvent(AdEvent.CLICK)
            // The ad's bundle and its list of valid click hosts are passed along with the URL, and
            // the activity is the context that opens it.
            ClickHandler.openClick(ClickEvent(url, Event.ClickType.BROWSER), ad.bundle, ad.adResponse.validClickHostsList, activity)
            listener.onBannerClicked(this@BannerView)
        }

        override fun onTrackingUrl(url: URL) {
            // The tracking URL is fetched with the shared client and nothing is done with the
            // response.
            HttpClient.client.get(url)
        }

        override fun onError(error: ErrorEvent) {
            // Page errors are only logged. Only onAdFailed moves the banner to FAILED.
            logger.logError(error.error)
        }

        override fun onAdFailed(error: FailEvent) {
            fail(error.error)
        }
    }

    /**
     * Every failure path ends here. FAILED blocks any later load(). A null message reaches the
     * listener as an empty string.
     */
    private fun fail(e: SdkError) {
        state = AdState.FAILED
        logger.logError(e)
        listener.onBannerFailed(this, e.message.orEmpty())
    }

    /**
     * The banner's size in dp; a flexible side takes the space the view has, or the screen's.
     */
    private fun requestSize(): Dimensions {
        val metrics = resources.displayMetrics
        // A nonzero fixed side is used as it is. Zero means the side is flexible, and pixels are
        // converted to dp instead. For example, before layout (width 0) on a 1080 px wide screen
        // with density 2.75, the width is 1080 / 2.75 = 392 dp.
        fun side(fixed: Int, px: Int) = if (fixed != 0) fixed else (px / metrics.density).toInt()
        return Dimensions(
            side(size.width, if (width > 0) width else metrics.widthPixels),
            side(size.height, if (height > 0) height else metrics.heightPixels)
        )
    }

    private fun onAdLoaderResult(result: Result<Ad>) {
        // RESPONSE is recorded for a failed result as well as a successful one, before either
        // branch runs.
        timingLogger.recordEvent(AdEvent.RESPONSE)
        result.onSuccess { ad ->
            logger.setAdInfo(ad.adResponse)
            // Any markup other than HTML, such as VAST, fails the banner with an invalid creative
            // type error.
            if (ad.markupCase != Api.AdResponse.MarkupCase.HTML) {
                fail(withMessage(ErrorCode.AD_RESPONSE_INVALID_CREATIVE_TYPE, "Banner cannot show ${ad.markupCase}"))
                return@onSuccess
            }
            // If the web view cannot be created, the banner fails with FATAL_DATA_ERROR and
            // nothing is added to the layout.
            val webView = try {
                createWebView(activity, mraidListener)
            } catch (e: WrappedException) {
                fail(withThrowable(ErrorCode.FATAL_DATA_ERROR, "Unable to create web view", e))
                return@onSuccess
            }
            // The ad and the web view are stored only after both checks pass. On failure they stay
            // null, so the click and impression paths do nothing.
            this.ad = ad
            this.webView = webView
            state = AdState.READY
            addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            webView.loadHtml(ad.html)
            // SHOW is recorded once the markup is handed to the web view, not when the page
            // finishes loading.
            timingLogger.recordEvent(AdEvent.SHOW)
            listener.onBannerLoaded(this)
        }
        // An error that is already an SdkError is passed through as it is; anything else is
        // wrapped as UNEXPECTED_AD_LOAD_ERROR.
        result.onFailure { e ->
            fail(e as? SdkError ?: withThrowable(ErrorCode.UNEXPECTED_AD_LOAD_ERROR, "Ad load failed", e))
        }
    }

    private fun postImpressionIfVisible() {
        val ad = ad ?: return
        // Any call after the impression, or while the view is not visible on screen, returns here
        // without effect.
        if (impressionPosted || !ViewVisibility.isVisibleOnScreen(this)) {
            return
        }
        // The flag is set before any work so that re-entrant or later pre-draw passes return
        // early.
        impressionPosted = true
        state = AdState.COMPLETED
        // Once the impression is posted, the pre-draw listener is removed so later frames do no
        // work.
        viewTreeObserver.removeOnPreDrawListener(impressionCheck)
        timingLogger.recordEvent(AdEvent.DISPLAY)
        // If the impression URL cannot be parsed, urlParser passes the error to the logger and no
        // request is sent. The listener is still told of the impression.
        urlParser.parseUrl(ad.impressionURL, ErrorCode.AD_RESPONSE_INVALID_IMPRESSION_URL)?.let { HttpClient.client.get(it) }
        listener.onBannerImpression(this)
    }

    /**
     * Loads an ad from the ad server, or from [payload], an encrypted ad response, when one is
     * given.
     */
    fun load(payload: String?) {
        if (state != AdState.IDLE) {
            AdSdk.logDebug(TAG, "load() called for banner $adUnitID while in invalid state $state")
            return
        }
        // Resetting first means the REQUEST recorded next starts this banner's timing intervals
        // from a clean slate.
        timingLogger.reset()
        timingLogger.recordEvent(AdEvent.REQUEST)
        state = AdState.LOADING
        if (payload.isNullOrEmpty()) {
            // The size is worked out at load time. If the view has not been laid out yet, the
            // flexible sides take the screen's size.
            AdLoader.requestAd(activity, adUnitID, requestSize()) { onAdLoaderResult(it) }
        } else {
            AdLoader.handleEncryptedPayload(payload) { onAdLoaderResult(it) }
        }
    }

    /**
     * Removing the pre-draw listener here stops impression checks for a banner whose page loaded
     * but never became visible.
     */
    fun destroy() {
        logger.close()
        viewTreeObserver.removeOnPreDrawListener(impressionCheck)
        webView?.destroy()
    }

    companion object {
        private const val TAG = "LOBanner"
    }
}
