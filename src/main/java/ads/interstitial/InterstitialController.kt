/*
 * Drives one interstitial ad from load to display and reports each step to a Listener. load()
 * fetches the ad, either by network request or from a payload, and stores it in onAdLoaderResult,
 * which also starts an expiry timer. showAd() then starts a 5-second display timeout and launches
 * the activity that matches the ad's markup. That activity's events come back through the EventBus
 * into onAdEvent, which dispatches them to the handle* methods. The state field gates the public
 * calls: load() needs IDLE and showAd() needs READY, and no shown path returns to IDLE, so each
 * controller loads at most one ad.
 */
package ads.interstitial

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import app.ads.Ad
import app.ads.AdState
import app.ads.ClickEvent
import app.ads.ClickHandler
import app.ads.ErrorEvent
import app.ads.Event
import app.ads.EventBus
import app.ads.FailEvent
import app.ads.HttpClient
import app.ads.AdSdk
import app.ads.MetricEvent
import app.ads.SdkError
import app.ads.TrackEvent
import app.ads.withMessage
import app.ads.withThrowable
import ads.internal.AdEvent
import ads.internal.AdLoader
import ads.internal.AdTimingLogger
import ads.internal.BatchingLogger
import ads.internal.PausableTimer
import ads.internal.UrlParser
import device.util.DeviceInfoProvider
import protocol.Api
import protocol.Api.SdkErrorMessage.Reason as ErrorCode
import io.liftoff.liftoffads.interstitials.HTMLInterstitialActivity
import io.liftoff.liftoffads.interstitials.UnifiedInterstitialActivity
import io.liftoff.liftoffads.interstitials.VASTInterstitialActivity

class InterstitialController(
    private val activity: Activity,
    private val adUnitId: String,
    private val listener: Listener
) {
    /**
     * Batches logs for this activity and ad unit; errors, metrics and ad info all go through it,
     * and destroy() closes it.
     */
    private val logger = BatchingLogger(activity, adUnitId)
    private val timingLogger = AdTimingLogger(logger)
    /**
     * URL parse errors are fed back into onAdEvent as events rather than thrown, so a bad
     * impression URL is handled like any other ad event.
     */
    private val urlParser = UrlParser(errorHandler = { onAdEvent(it) })

    /**
     * Started by showAd() and cancelled by an impression, a dismiss, tearDown() or destroy(). If
     * none of these comes within 5000 ms, the display fails.
     */
    private val timeoutTimer: PausableTimer =
        PausableTimer(5000L, false) {
            notifyDisplayFailed(withMessage(ErrorCode.AD_DISPLAY_TIMED_OUT, "Ad timed out after 5 seconds"))
        }

    private var eventBus: EventBus? = null
    private var ad: Ad? = null
    private var expiryTimer: PausableTimer? = null
    private var state = AdState.IDLE

    /**
     * The callbacks run on whatever thread delivers the loader result or bus event.
     * onInterstitialShown fires right after the activity is launched, before any impression
     * arrives.
     */
    interface Listener {
        fun onInterstitialLoaded(controller: InterstitialController)
        fun onInterstitialImpression(controller: InterstitialController)
        fun onInterstitialShown(controller: InterstitialController)
        fun onInterstitialDismissed(controller: InterstitialController)

        /**
         * Called when the controller fails to set up or to load an ad.
         */
        fun onInterstitialFailed(controller: InterstitialController, message: String)

        /**
         * Called when a loaded ad fails to display, times out or expires.
         */
        fun onInterstitialDisplayFailed(controller: InterstitialController, message: String)

        fun onInterstitialClicked(controller: InterstitialController)
        fun onRewardEarned(controller: InterstitialController)
    }

    /**
     * Property initializers above run first, so logger, timeoutTimer and state already exist if
     * creation fails here. A failure reports onInterstitialFailed before the constructor returns
     * and leaves state FAILED, so load() and showAd() then do nothing.
     */
    init {
        try {
            eventBus = EventBus(::onAdEvent)
        } catch (e: Exception) {
            notifyLoadFailed(withThrowable(ErrorCode.FATAL_DATA_ERROR, "Catastrophic error: failed to create event bus", e))
        }
    }

    /**
     * Teardown runs before the callback, so timers are already cancelled and state is FAILED by
     * the time the listener reacts.
     */
    private fun notifyDisplayFailed(e: SdkError) {
        tearDown(e)
        listener.onInterstitialDisplayFailed(this, e.message.orEmpty())
    }

    private fun notifyLoadFailed(e: SdkError) {
        tearDown(e)
        listener.onInterstitialFailed(this, e.message.orEmpty())
    }

    /**
     * Returns the stored ad, or reports a display failure and returns null; callers use the null
     * to return early.
     */
    private fun requireAd(label: String): Ad? {
        return ad.also {
            if (it == null) notifyDisplayFailed(
                withMessage(ErrorCode.FATAL_DATA_ERROR, "$label catastrophic error: null ad")
            )
        }
    }

    /**
     * Shared by both failure paths. It stops both timers so neither can fire a second failure
     * later. Setting FAILED blocks further load() and showAd() calls. The toast is shown only once
     * the SDK is initialized.
     */
    private fun tearDown(e: SdkError) {
        expiryTimer?.cancel()
        timeoutTimer.cancel()
        logger.logError(e)
        state = AdState.FAILED
        if (AdSdk.isInitialized) Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
    }

    /**
     * Each cast assumes the event's type field matches its subclass. Unrecognized types are only
     * logged and do not change state.
     */
    private fun onAdEvent(adEvent: Event) {
        when (adEvent.type) {
            Event.EventType.CLICK -> handleClick(adEvent as ClickEvent)
            Event.EventType.DISMISS -> handleDismiss()
            Event.EventType.ERROR -> handleError(adEvent as ErrorEvent)
            Event.EventType.FAIL -> handleFail(adEvent as FailEvent)
            Event.EventType.IMPRESSION -> handleImpression()
            Event.EventType.METRIC -> handleMetric(adEvent as MetricEvent)
            Event.EventType.TRACK -> handleTrack(adEvent as TrackEvent)
            Event.EventType.REWARD -> handleReward()
            else -> {
                logger.logError(withMessage(ErrorCode.INVALID_AD_EVENT, adEvent.type.toString()))
            }
        }
    }

    /**
     * RESPONSE is recorded for success and failure alike. On success, ad info is set on the logger
     * before anything else so later logs carry it. The expiry delay is timestamp × 1000, so a
     * timestamp of 60 gives 60000. The listener is notified last, once the state is READY.
     */
    private fun onAdLoaderResult(result: Result<Ad>) {
        timingLogger.recordEvent(AdEvent.RESPONSE)
        result.onSuccess { fetchedAd ->
            logger.setAdInfo(fetchedAd.adResponse)
            ad = fetchedAd
            state = AdState.READY
            expiryTimer = PausableTimer((fetchedAd.timestamp * 1000), false) {
                notifyDisplayFailed(withMessage(ErrorCode.AD_EXPIRED, "ad was not displayed before it expired"))
            }.also { it.start() }
            listener.onInterstitialLoaded(this)
        }
        // Non-SdkError throwables are wrapped with UNEXPECTED_AD_LOAD_ERROR so the listener always
        // receives an SdkError message.
        result.onFailure { e ->
            if (e is SdkError) {
                notifyLoadFailed(e)
            } else {
                notifyLoadFailed(withThrowable(ErrorCode.UNEXPECTED_AD_LOAD_ERROR, "Ad load failed", e))
            }
        }
    }

    /* ************************************************************************ */
    // EVENT HANDLERS
    /* ************************************************************************ */

    private fun handleClick(adEvent: ClickEvent) {
        // Click handling needs the ad's bundle and allowed click hosts, so a missing ad fails the
        // display instead.
        val ad = requireAd("Click event") ?: return
        AdSdk.logDebug(TAG, "Click received with URL = ${adEvent.url}")
        timingLogger.recordEvent(AdEvent.CLICK)
        ClickHandler.openClick(adEvent, ad.bundle, ad.adResponse.validClickHostsList, activity)
        listener.onInterstitialClicked(this)
    }

    /**
     * The expiry timer is left alone here; in the normal flow it was already cancelled at
     * impression.
     */
    private fun handleDismiss() {
        timeoutTimer.cancel()
        state = AdState.COMPLETED
        listener.onInterstitialDismissed(this)
    }

    /**
     * An ERROR event is only logged. Unlike FAIL, it neither tears down nor notifies the listener.
     */
    private fun handleError(adEvent: ErrorEvent) {
        logger.logError(adEvent.error)
    }

    /**
     * Handles an ad failure event, notifying observers through the [Listener] callback.
     */
    private fun handleFail(adEvent: FailEvent) {
        notifyDisplayFailed(adEvent.error)
    }

    private fun handleImpression() {
        // Expiry is cancelled before the null check, so even a failed impression cannot later fire
        // an expiry failure.
        expiryTimer?.cancel()
        val ad = requireAd("Impression event") ?: return
        timeoutTimer.cancel()
        timingLogger.recordEvent(AdEvent.DISPLAY)
        // The impression GET is sent only if the URL parses; otherwise urlParser raises an event
        // with AD_RESPONSE_INVALID_IMPRESSION_URL and no request is made.
        urlParser.parseUrl(
            urlString = ad.impressionURL,
            errorReason = ErrorCode.AD_RESPONSE_INVALID_IMPRESSION_URL
        )?.run { HttpClient.client.get(this) }
        listener.onInterstitialImpression(this)
    }

    private fun handleMetric(adEvent: MetricEvent) {
        logger.logMetric(adEvent.metric)
    }

    private fun handleReward() {
        AdSdk.logDebug(TAG, "Reward event")
        listener.onRewardEarned(this)
    }

    private fun handleTrack(adEvent: TrackEvent) {
        // Tracking URLs are requested as given, without passing through urlParser.
        HttpClient.client.get(adEvent.url)
    }

    /* ************************************************************************ */
    // PUBLIC API METHODS
    /* ************************************************************************ */

    fun destroy() {
        // Releases resources without changing state or calling the listener.
        logger.close()
        eventBus?.unregister()
        expiryTimer?.cancel()
        timeoutTimer.cancel()
    }

    /**
     * Calls in any state other than IDLE are logged and ignored, so a second load() on the same
     * controller does nothing.
     */
    fun load(payload: String?) {
        if (state != AdState.IDLE) {
            AdSdk.logDebug(TAG, "load() called for interstitial $adUnitId while in invalid state $state")
            return
        }

        timingLogger.reset()
        timingLogger.recordEvent(AdEvent.REQUEST)
        state = AdState.LOADING
        // A null or empty payload means fetching over the network sized to the display. Otherwise
        // the payload is decoded locally. Both routes finish in onAdLoaderResult.
        if (payload.isNullOrEmpty()) {
            AdLoader.requestAd(activity, adUnitId, DeviceInfoProvider.getDisplaySize(activity))
            { onAdLoaderResult(it) }
        } else {
            AdLoader.handleEncryptedPayload(payload) { onAdLoaderResult(it) }
        }
    }

    fun showAd() {
        // An early call is only logged, not reported to the listener, and the state is kept.
        if (state != AdState.READY) {
            logger.logError(withMessage(ErrorCode.SHOW_INTERSTITIAL_CALLED_BEFORE_READY, "State was $state"))
            return
        }

        val ad = requireAd("showAd()") ?: return
        val bus = eventBus ?: return
        // The timeout starts before the markup check, so an unsupported creative type still
        // cancels it through notifyDisplayFailed.
        timeoutTimer.start()
        timingLogger.recordEvent(AdEvent.SHOW)
        val adClass = when (ad.markupCase) {
            Api.AdResponse.MarkupCase.HTML -> HTMLInterstitialActivity::class.java
            Api.AdResponse.MarkupCase.UNIFIED_HTML -> UnifiedInterstitialActivity::class.java
            Api.AdResponse.MarkupCase.VAST -> VASTInterstitialActivity::class.java
            else -> {
                notifyDisplayFailed(withMessage(ErrorCode.AD_RESPONSE_INVALID_CREATIVE_TYPE, "${ad.creativeType}"))
                return
            }
        }

        // The launched activity receives the ad and the bus id under the keys "ad" and
        // "eventBusID". State stays READY here; it becomes COMPLETED on dismiss or FAILED on
        // failure.
        val intent = Intent(activity, adClass)
        intent.putExtra("ad", ad)
        intent.putExtra("eventBusID", bus.id)
        activity.startActivity(intent)
        listener.onInterstitialShown(this)
    }

    companion object {
        private const val TAG = "LOInterstitial"
    }
}
