/*
 * Plays a VAST video with an install button beneath a divider, and swaps the player for the
 * companion HTML page once the video has finished. The activity itself is the player's listener.
 * onReady starts or seeks playback and fires the start events once. onProgress stores the position
 * and fires the quartile events. onComplete fires COMPLETE and shows the companion, and onFailure
 * fails the ad. The base class's timer pause and resume are passed on to the player, but only
 * after the player is ready and while the video has not finished.
 */
package io.liftoff.liftoffads.interstitials

import ads.internal.MraidWebView
import ads.internal.UrlParser
import ads.internal.VastTracker
import ads.internal.VideoPlaybackState
import ads.internal.VideoPlayerView
import ads.interstitial.InterstitialActivity
import ads.interstitial.createButton
import ads.interstitial.createDivider
import ads.interstitial.createSpacer
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.ads.ClickEvent
import app.ads.ErrorEvent
import app.ads.Event
import app.ads.FailEvent
import app.ads.withMessage
import device.util.Constraint
import device.util.DeviceInfoProvider
import device.util.addView
import protocol.Api
import protocol.Api.Vast.Creative.TrackingEvent.EventType

/**
 * Shows a VAST video with a call-to-action, then its companion. The playback state outlives a
 * recreation of the screen, so the video goes on where it was and its events do not fire again.
 */
internal class VASTInterstitialActivity : InterstitialActivity(), VideoPlayerView.PlayerListener {
    private lateinit var vast: Api.Vast
    private lateinit var tracker: VastTracker
    private lateinit var playback: VideoPlaybackState
    private var player: VideoPlayerView? = null
    private var companion: MraidWebView? = null
    private var spacer: View? = null
    /**
     * This is set only in onReady. Until then, pauseTimers and resumeTimers leave the player
     * alone.
     */
    private var playerReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = ad ?: return
        vast = ad.vast
        // Tracker errors are posted to the event bus as ErrorEvents.
        tracker = VastTracker(vast, { eventBus?.post(ErrorEvent(it)) })
        // A fresh screen starts not yet watched, not complete and at position 0. A recreated
        // screen restores the saved values.
        playback = savedInstanceState?.getParcelable(PLAYBACK_STATE) ?: VideoPlaybackState(false, false, 0)

        // A null result ends onCreate here, before any view is built or assigned.
        val companion = createWebViewOrFail() ?: return
        // The spacer stays invisible while the video plays. showCompanion makes it visible.
        val spacer = createSpacer(this).apply { visibility = View.INVISIBLE }
        // A 0 by 0 size in ConstraintLayout means match constraints, so the player is sized by the
        // constraints that setUpLayout gives it.
        val player = VideoPlayerView(this, this).apply { layoutParams = ConstraintLayout.LayoutParams(0, 0) }
        this.companion = companion
        this.spacer = spacer
        this.player = player
        val layout = setUpLayout(player, spacer, companion)

        // The 8 dp margin is used by the button and also by the button's bottom and end
        // constraints.
        val margin = DeviceInfoProvider.dpToPx(this, 8)
        val button = createButton(this, DeviceInfoProvider.dpToPx(this, 16), margin).apply {
            text = CALL_TO_ACTION
            setOnClickListener { onCallToAction() }
        }
        val divider = createDivider(this, DeviceInfoProvider.dpToPx(this, 1))
        // The divider is tied to both sides of the layout and to the button's top, so it spans the
        // width just above the button.
        layout.addView(divider, Constraint(layout, ConstraintSet.START), Constraint(layout, ConstraintSet.END), Constraint(button, ConstraintSet.TOP))
        // The button is pinned to the bottom-end corner, inset by the margin.
        layout.addView(button, Constraint(layout, ConstraintSet.BOTTOM, margin), Constraint(layout, ConstraintSet.END, margin))

        // A screen recreated after the video has finished goes straight to the companion. The
        // video is not loaded again.
        if (playback.videoComplete) {
            showCompanion()
            onCreativeShown()
        } else {
            // Playback does not start here; it starts in onReady once the player has prepared the
            // video.
            player.setVideoUri(Uri.parse(vast.creative.mediaUrl))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved state is what lets a recreated screen resume at currentPosition without firing
        // the start events again.
        outState.putParcelable(PLAYBACK_STATE, playback)
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy(). The test
        // aClosedVideoScreenStopsItsPlayersTimer expects the player's timer thread to end after
        // destroy.
        player?.release()
        super.onDestroy()
    }

    override fun pauseTimers() {
        super.pauseTimers()
        // Before onReady, or after the video has finished, the player is not paused; only the base
        // timers are.
        if (playerReady && !playback.videoComplete) {
            player?.pause()
        }
    }

    override fun resumeTimers() {
        super.resumeTimers()
        if (playerReady && !playback.videoComplete) {
            player?.resume()
        }
    }

    private fun onCallToAction() {
        // A malformed click-through URL is posted to the bus as an error and produces no click. A
        // valid one is posted as a PLAY_STORE click.
        UrlParser { eventBus?.post(it) }
            .parseUrl(vast.creative.clickThrough, Api.SdkErrorMessage.Reason.MRAID_OPEN_INVALID_URL)
            ?.let { eventBus?.post(ClickEvent(it, Event.ClickType.PLAY_STORE)) }
    }

    private fun showCompanion() {
        // GONE removes the player from layout, and the spacer takes its place next to the
        // companion.
        player?.visibility = View.GONE
        spacer?.visibility = View.VISIBLE
        companion?.loadHtml(vast.companion.html)
    }

    /** The companion's page has loaded. */
    override fun onPageLoaded() {
        companion?.visibility = View.VISIBLE
        // CREATIVE_VIEW is tracked on every companion page load. VastTrackerTest shows that a
        // second call for the same event sends no request.
        tracker.trackCompanionEvent(Api.Vast.CompanionAd.TrackingEvent.EventType.CREATIVE_VIEW)
    }

    /** VideoPlayerView calls this when the player has prepared the video (or failed to). */
    override fun onReady() {
        // A ready callback that arrives while the screen is finishing is ignored, so playback does
        // not restart.
        if (isFinishing) {
            return
        }
        playerReady = true
        // Seeking resumes the video once the seek completes.
        if (playback.currentPosition > 0) player?.seekTo(playback.currentPosition) else player?.resume()
        // watchedOnce is restored after recreation, so CREATIVE_VIEW, START and the impression are
        // posted once per ad.
        if (!playback.watchedOnce) {
            playback.watchedOnce = true
            tracker.trackCreativeEvent(EventType.CREATIVE_VIEW)
            tracker.trackCreativeEvent(EventType.START)
            eventBus?.post(Event(Event.EventType.IMPRESSION))
        }
        // onCreativeShown runs on every ready callback, including after a recreation.
        onCreativeShown()
    }

    override fun onProgress(position: Long, duration: Long) {
        playback.currentPosition = position
        // When the player reports no duration, the VAST duration in seconds is used instead. For
        // example, 20 s gives a total of 20000 ms.
        val total = if (duration > 0) duration else (vast.creative.duration * 1000).toLong()
        // With no known duration at all, no quartile fires, but the position is still saved.
        if (total <= 0) {
            return
        }
        // Integer comparisons avoid division. With a total of 20000, position 5000 gives 20000 >=
        // 20000, so the first quartile fires. Later ticks repeat the call for the same event, and
        // VastTrackerTest shows such repeats send nothing more.
        if (position * 4 >= total) tracker.trackCreativeEvent(EventType.FIRST_QUARTILE)
        if (position * 2 >= total) tracker.trackCreativeEvent(EventType.MIDPOINT)
        if (position * 4 >= total * 3) tracker.trackCreativeEvent(EventType.THIRD_QUARTILE)
    }

    /** VideoPlayerView calls this when the video has played to its end. */
    override fun onComplete() {
        // A second completion is ignored, so COMPLETE is tracked and the companion is loaded once.
        if (playback.videoComplete) {
            return
        }
        playback.videoComplete = true
        tracker.trackCreativeEvent(EventType.COMPLETE)
        showCompanion()
    }

    override fun onFailure() {
        // A playback failure fails the ad through the base class with VIDEO_PLAYBACK_FAILED.
        // InterstitialScreensTest expects this to end as a display failure and a finishing screen.
        onAdFailed(FailEvent(withMessage(Api.SdkErrorMessage.Reason.VIDEO_PLAYBACK_FAILED, "Video playback failed")))
    }

    companion object {
        private const val PLAYBACK_STATE = "playbackState"
        private const val CALL_TO_ACTION = "Install"
    }
}
