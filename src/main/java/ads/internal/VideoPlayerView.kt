/*
 * Plays a video ad in a media2 VideoView with the default controls removed, reporting readiness,
 * progress, completion and errors to a PlayerListener. setVideoUri comes first: it configures and
 * prepares the MediaPlayer and registers PlayerCallback, whose seek-completed handler calls
 * resume, so every seek also resumes playback. While playing, a Timer task posts progress to the
 * UI thread at about the display refresh rate, and pause, errors and completion cancel it. The
 * playbackCompleted flag, set on completion and cleared by restart, makes resume hold the player
 * paused at the end. release is meant as the final call, since it cancels the timer and closes the
 * player.
 */
package ads.internal

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.media.AudioAttributesCompat
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer
import androidx.media2.player.PlaybackParams
import androidx.media2.widget.VideoView
import app.ads.AdSdk
import device.util.DeviceCapabilities
import java.util.Timer
import java.util.TimerTask

internal class VideoPlayerView(context: Context, private val listener: PlayerListener) :
    VideoView(context) {

    private val mediaPlayer = MediaPlayer(context)
    private val playerCallback = PlayerCallback()
    private val timer = Timer()
    private var refreshTask: TimerTask? = null
    private var playbackCompleted = false

    init {
        id = generateViewId()
        setPlayer(mediaPlayer)
        // hide the default media controls
        removeView(mediaControlView)
    }

    interface PlayerListener {
        fun onReady()
        fun onProgress(position: Long, duration: Long)
        fun onComplete()
        fun onFailure()
    }

    fun release() {
        cancelRefreshTask()
        timer.cancel()
        mediaPlayer.close()
    }

    fun pause() {
        // Returns early when already paused, so repeated pause calls do not reach the player.
        if (mediaPlayer.playerState == MediaPlayer.PLAYER_STATE_PAUSED) return

        cancelRefreshTask()
        mediaPlayer.pause()
    }

    fun resume() {
        mediaPlayer.play()

        // After completion play() is followed straight away by pause(), so the player stays at the
        // end and no progress ticks start again.
        if (playbackCompleted) {
            mediaPlayer.pause()
        } else {
            startRefreshTask()
        }
    }

    fun setVideoUri(uri: Uri) {
        val executor = ContextCompat.getMainExecutor(context)
        val audioAttributes =
            AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_MEDIA).setContentType(
                AudioAttributesCompat.CONTENT_TYPE_MOVIE
            ).build()
        mediaPlayer.setPlaybackParams(PlaybackParams.Builder().setAudioFallbackMode(0).setSpeed(1f).build())
        mediaPlayer.setAudioAttributes(audioAttributes)
        mediaPlayer.setMediaItem(UriMediaItem.Builder(uri).build())
        // onReady runs on the main executor when the prepare future completes.
        mediaPlayer.prepare().addListener({ listener.onReady() }, executor)
        mediaPlayer.registerPlayerCallback(executor, playerCallback)
    }

    fun restart() {
        // The seek's completion reaches onSeekCompleted, which calls resume, so a restart also
        // starts playback with the completed flag already cleared.
        mediaPlayer.seekTo(0L, MediaPlayer.SEEK_CLOSEST)
        playbackCompleted = false
    }

    fun seekTo(position: Long) {
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST)
    }

    val duration
        get() = mediaPlayer.duration

    private fun startRefreshTask() {
        // display is null until the view is attached. Example: at 90 Hz the period is 1000 / 90 =
        // 11.1, truncated to 11 ms; the 60f fallback gives 16 ms.
        val refreshRate = if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.R) && display != null) {
            display!!.refreshRate
        } else {
            60f
        }

        // Cancelling first keeps at most one progress task scheduled on the timer.
        cancelRefreshTask()
        val task = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's background thread; post moves the listener call
                // onto the view's UI thread.
                post {
                    listener.onProgress(mediaPlayer.currentPosition, mediaPlayer.duration)
                }
            }
        }
        refreshTask = task
        timer.schedule(task, 0, (1000 / refreshRate).toLong())
    }

    private fun cancelRefreshTask() {
        refreshTask?.cancel()
    }

    inner class PlayerCallback : MediaPlayer.PlayerCallback() {
        override fun onSeekCompleted(player: SessionPlayer, position: Long) {
            resume()
        }

        override fun onPlaybackCompleted(player: SessionPlayer) {
            super.onPlaybackCompleted(player)
            playbackCompleted = true
            cancelRefreshTask()
            // Reports a final progress of duration over duration, so the listener sees the end
            // even if the last periodic tick fell short.
            listener.onProgress(mediaPlayer.duration, mediaPlayer.duration)
            listener.onComplete()
        }

        override fun onPlayerStateChanged(player: SessionPlayer, state: Int) {
            super.onPlayerStateChanged(player, state)
            when (state) {
                MediaPlayer.PLAYER_STATE_IDLE -> AdSdk.logDebug(
                    "VideoPlayerView",
                    "state changed to IDLE"
                )
                MediaPlayer.PLAYER_STATE_PAUSED -> AdSdk.logDebug(
                    "VideoPlayerView", "state changed to PAUSED"
                )
                MediaPlayer.PLAYER_STATE_PLAYING -> AdSdk.logDebug(
                    "VideoPlayerView", "state changed to PLAYING"
                )
                // Only the error state changes behaviour; the other states are only logged.
                MediaPlayer.PLAYER_STATE_ERROR -> {
                    AdSdk.logDebug("VideoPlayerView", "state changed to ERROR")
                    cancelRefreshTask()
                    listener.onFailure()
                }
            }
        }
    }
}
