/*
 * Runs a full-screen ad screen that subclasses fill with creative views, adding a skip countdown,
 * a close control and an optional reward. onCreate reads the event bus and ad from the intent,
 * builds the timers and starts the close timer, which dismisses the screen unless onCreativeShown
 * cancels it first. Subclasses must call setUpLayout, directly or through setUpWebView, before
 * onCreativeShown, because that builds the lateinit views the countdown writes to. Closing goes
 * through handleClose, which asks first while a placement's reward is still pending. dismiss
 * cancels the three timers, posts DISMISS on the bus and finishes.
 */
package ads.interstitial

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ads.internal.MraidListener
import ads.internal.Orientation
import ads.internal.PausableTimer
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.ads.Ad
import app.ads.ClickEvent
import app.ads.ErrorEvent
import app.ads.Event
import app.ads.EventBus
import app.ads.FailEvent
import app.ads.AdSdk
import app.ads.TrackEvent
import app.ads.withMessage
import app.ads.withThrowable
import ads.internal.MraidWebView
import device.util.Constraint
import device.util.DeviceInfoProvider
import device.util.addView
import protocol.Api
import java.net.URL

abstract class InterstitialActivity : AppCompatActivity(), MraidListener {
    /**
     * These read-only views of the private timers, ad and bus stay null unless onCreate passes its
     * checks, and the reward timer also needs a placement, so callers use safe calls.
     */
    val countdownTimer: PausableTimer? get() = countdownTimerInternal
    private var countdownTimerInternal: PausableTimer? = null
    val rewardTimer: PausableTimer? get() = rewardTimerInternal
    private var rewardTimerInternal: PausableTimer? = null
    val closeTimer: PausableTimer? get() = closeTimerInternal
    private var closeTimerInternal: PausableTimer? = null
    val ad: Ad? get() = adInternal
    private var adInternal: Ad? = null
    val eventBus: EventBus? get() = eventBusInternal
    private var eventBusInternal: EventBus? = null
    /**
     * Set once REWARD is posted; it blocks a second REWARD and keeps pause, resume and the close
     * dialog from touching the reward flow.
     */
    private var rewardGranted = false

    // Internal vars
    private val tickMillis: Long = 500
    /**
     * Stays -1 when the ad has no placement, in which case no reward timer exists.
     */
    private var rewardDelayMillis: Long = -1
    val skipOffsetMillis: Long
        get() = skipOffsetMillisInternal

    /**
     * Milliseconds left before closing is allowed; -1 until onCreate sets it from the ad.
     */
    private var skipOffsetMillisInternal: Long = -1

    /** The root of the screen, with the countdown and the close control above the creative. */
    private lateinit var layout: ConstraintLayout
    private lateinit var countdownView: TextView
    private lateinit var closePlaceholder: ImageView
    /**
     * Guards onCreativeShown so repeat calls do nothing.
     */
    private var creativeShown = false

    /**
     * Each tick takes 500 ms off and clamps at 0: from 1200 ms the ticks leave 700, then 200, then
     * -300, which becomes 0, and showCountdown then swaps in the close control.
     */
    internal open fun onCountdownTick() {
        skipOffsetMillisInternal -= tickMillis
        if (skipOffsetMillisInternal <= 0) {
            skipOffsetMillisInternal = 0
        }
        showCountdown()
    }

    /**
     * Shows the seconds left before the ad may be closed. At 0 the countdown stops and the close
     * control takes the place its placeholder held.
     */
    private fun showCountdown() {
        // Rounds up to whole seconds: 2500 ms shows 3, 500 shows 1 and 0 shows 0.
        countdownView.text = ((skipOffsetMillis + 999) / 1000).toString()
        if (skipOffsetMillis > 0) {
            return
        }
        countdownTimer?.cancel()
        countdownView.visibility = View.GONE
        // The close control takes the placeholder's width and is pinned to its top and end, so it
        // lands where the hidden placeholder reserved space.
        val close = createImageView(this, closePlaceholder.layoutParams.width)
        close.setOnClickListener { handleClose() }
        layout.addView(close, Constraint(closePlaceholder, ConstraintSet.TOP), Constraint(closePlaceholder, ConstraintSet.END))
    }

    /**
     * Builds the screen's root with [content] filling it, then the countdown and the close
     * control's placeholder above it. The root stays invisible until [onCreativeShown].
     */
    protected fun setUpLayout(vararg content: View): ConstraintLayout {
        // This must run before onCreativeShown or any countdown tick, since layout, countdownView
        // and closePlaceholder are lateinit and reading them earlier throws.
        layout = createLayout(this)
        setContentView(layout)
        for (view in content) {
            // Each content view is pinned on all four sides to the root; the countdown and
            // placeholder are added after it, so they draw on top.
            layout.addView(view, *fill(layout))
        }
        // The countdown and the placeholder are both sized from 30 dp and inset 8 dp, the
        // countdown at top-start and the placeholder at top-end.
        val size = DeviceInfoProvider.dpToPx(this, 30)
        val margin = DeviceInfoProvider.dpToPx(this, 8)
        countdownView = createTextView(this, size)
        layout.addView(countdownView, Constraint(layout, ConstraintSet.TOP, margin), Constraint(layout, ConstraintSet.START, margin))
        closePlaceholder = createHiddenImageView(this, size)
        layout.addView(closePlaceholder, Constraint(layout, ConstraintSet.TOP, margin), Constraint(layout, ConstraintSet.END, margin))
        return layout
    }

    private fun fill(target: View) = arrayOf(
        Constraint(target, ConstraintSet.TOP),
        Constraint(target, ConstraintSet.BOTTOM),
        Constraint(target, ConstraintSet.START),
        Constraint(target, ConstraintSet.END)
    )

    /**
     * Builds a web view reporting to this screen, or fails the ad when none can be made.
     */
    internal fun createWebViewOrFail(): MraidWebView? =
        try {
            createWebView(this, this)
        } catch (e: WrappedException) {
            onAdFailed(FailEvent(withThrowable(Api.SdkErrorMessage.Reason.FATAL_DATA_ERROR, "Unable to create web view", e)))
            // By now onAdFailed has posted the failure and dismissed the screen, so a caller
            // getting null should just stop.
            null
        }

    /**
     * Builds the screen around a web view that loads [html].
     */
    internal fun setUpWebView(html: String): MraidWebView? =
        createWebViewOrFail()?.also {
            setUpLayout(it)
            it.loadHtml(html)
        }

    /**
     * Called once the creative shows: the close timer no longer needs to give up on it, and the
     * countdown and the reward timer start.
     */
    protected fun onCreativeShown() {
        // Returning here keeps repeat calls from restarting the timers.
        if (creativeShown) {
            return
        }
        creativeShown = true
        // Cancelling the close timer keeps its 5000 ms dismiss from firing once the creative is
        // up.
        closeTimer?.cancel()
        layout.visibility = View.VISIBLE
        showCountdown()
        // With a skip offset of 0, showCountdown has already put up the close control, so the
        // countdown timer is not started.
        if (skipOffsetMillis > 0) {
            countdownTimer?.start()
        }
        rewardTimer?.start()
    }

    private fun onRewardEarned() {
        // A second call returns here, so REWARD is posted at most once.
        if (rewardGranted) {
            return
        }
        rewardGranted = true
        rewardTimer?.cancel()
        eventBus?.post(Event(Event.EventType.REWARD))
    }

    private fun showRewardDialog(placement: Api.AdResponse.Placement) {
        // The timers stay paused while the dialog is open; the negative button dismisses, and the
        // positive one resumes the timers.
        pauseTimers()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(placement.dialogTitle)
        builder.setMessage(placement.dialogMessage)
        builder.setNegativeButton(placement.closeButtonText) { _, _ ->
            AdSdk.logDebug("InterstitialActivity", "Reward dialog close")
            dismiss()
        }
        builder.setPositiveButton(placement.continueButtonText) { _, _ ->
            AdSdk.logDebug("InterstitialActivity", "Reward dialog continue")
            resumeTimers()
        }
        builder.show()
    }

    open fun dismiss() {
        closeTimer?.cancel()
        countdownTimer?.cancel()
        rewardTimer?.cancel()
        eventBus?.post(Event(Event.EventType.DISMISS))
        finish()
    }

    open fun pauseTimers() {
        // The reward timer is only paused while a reward is still pending, since onRewardEarned
        // has already cancelled it once the reward is granted.
        if (ad?.placement != null && !rewardGranted) {
            rewardTimer?.pause()
        }
        countdownTimer?.pause()
    }

    open fun resumeTimers() {
        // Resuming also hides the system bars again, which covers the return from the reward
        // dialog as well as onResume.
        hideSystemBars()
        if (ad?.placement != null && !rewardGranted) {
            rewardTimer?.resume()
        }
        countdownTimer?.resume()
    }

    fun handleClose() {
        val placement = ad?.placement
        // While a reward is still pending, closing asks first instead of dismissing.
        if (placement != null && !rewardGranted) {
            showRewardDialog(placement)
        } else {
            dismiss()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        AdSdk.logDebug("InterstitialActivity", "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AdSdk.logDebug("InterstitialActivity", "onCreate")
        super.onCreate(savedInstanceState)
        val eventBus = intent.getStringExtra("eventBusID")?.let { EventBus.findBus(it) }
        // Without a bus there is nowhere to report, so the screen only dismisses; dismiss's post
        // does nothing because eventBus is still null.
        if (eventBus == null) {
            dismiss()
            return
        }
        eventBusInternal = eventBus
        val ad = intent.getParcelableExtra<Ad>("ad")
        if (ad == null) {
            eventBus.post(FailEvent(withMessage(Api.SdkErrorMessage.Reason.FATAL_DATA_ERROR, "Unable to load ad from intent")))
            dismiss()
            return
        }
        adInternal = ad

        val placement = ad.placement
        if (placement != null) {
            // A placement with 15 reward seconds gives a 15000 ms reward timer that calls
            // onRewardEarned.
            rewardDelayMillis = (placement.rewardDelaySeconds * 1000).toLong()
            rewardTimerInternal = PausableTimer(rewardDelayMillis, false, ::onRewardEarned)
        }

        // For example, 5 skip seconds give 5000 ms, which the 500 ms countdown ticks use up in ten
        // ticks.
        skipOffsetMillisInternal = (ad.skipDelaySeconds * 1000).toLong()
        countdownTimerInternal = PausableTimer(tickMillis, true, ::onCountdownTick)
        // The close timer is started right away with dismiss as its callback, and only
        // onCreativeShown cancels it.
        closeTimerInternal = PausableTimer(5_000, false) { dismiss() }
        closeTimer?.start()
    }

    override fun onPause() {
        AdSdk.logDebug("InterstitialActivity", "onPause")
        super.onPause()
        // If onCreate stopped without an ad, this reports a failure and dismisses instead of
        // touching the timers.
        if (!checkAdInitialized()) {
            return
        }
        pauseTimers()
    }

    override fun onResume() {
        AdSdk.logDebug("InterstitialActivity", "onResume")
        super.onResume()
        if (!checkAdInitialized()) {
            return
        }
        resumeTimers()
    }

    /**
     * Ensures that an ad was initialized, if not it issues an error and closes the activity.
     * @return true if the ad is initialized and false otherwise.
     */
    private fun checkAdInitialized(): Boolean {
        if (ad == null) {
            val error = withMessage(Api.SdkErrorMessage.Reason.FATAL_DATA_ERROR, "ad was not initialized")
            eventBus?.post(FailEvent(error))
            dismiss()
            return false
        }
        return true
    }

    override fun onTrackingUrl(url: URL) {
        eventBus?.post(TrackEvent(url))
    }

    override fun onOpenUrl(url: URL) {
        eventBus?.post(ClickEvent(url, Event.ClickType.BROWSER))
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean?, orientation: Orientation?) {
        AdSdk.logDebug("InterstitialActivity", "onSetOrientationProperties")
        if (orientation != null) {
            // A null orientation leaves the requested orientation unchanged; the sensor variants
            // still let the device turn within the chosen orientation.
            requestedOrientation =
                when (orientation) {
                    Orientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    Orientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    Orientation.NONE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
        }
    }

    override fun onError(error: ErrorEvent) {
        eventBus?.post(error)
    }

    override fun onAdFailed(fail: FailEvent) {
        // A failure both reports and closes the screen, unlike onError, which only reports.
        eventBus?.post(fail)
        dismiss()
    }

    override fun onCloseRequested() {
        handleClose()
    }

    override fun onBackPressed() {
        // The back button must not dismiss the ad; closing goes through the close flow.
    }
}
