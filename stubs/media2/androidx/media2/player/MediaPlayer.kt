// Stand-in for androidx.media2's MediaPlayer, which no registry here serves: only the members
// VideoPlayerView calls, playing through the framework's android.media.MediaPlayer and telling the
// registered callbacks what it does.
package androidx.media2.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.concurrent.futures.ResolvableFuture
import androidx.media.AudioAttributesCompat
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

class MediaPlayer(private val context: Context) : SessionPlayer() {
    private val player = android.media.MediaPlayer()
    private val callbacks = mutableListOf<Pair<Executor, SessionPlayer.PlayerCallback>>()
    private var item: UriMediaItem? = null

    var playerState = PLAYER_STATE_IDLE
        private set

    /** The length of the media in ms, or -1 until it is prepared. */
    val duration: Long
        get() = if (playerState == PLAYER_STATE_IDLE || playerState == PLAYER_STATE_ERROR) -1 else player.duration.toLong()

    val currentPosition: Long
        get() = if (playerState == PLAYER_STATE_ERROR) 0 else player.currentPosition.toLong()

    init {
        player.setOnCompletionListener { notify { it.onPlaybackCompleted(this) } }
        player.setOnSeekCompleteListener { notify { it.onSeekCompleted(this, currentPosition) } }
        player.setOnErrorListener { _, _, _ ->
            setState(PLAYER_STATE_ERROR)
            true
        }
    }

    abstract class PlayerCallback : SessionPlayer.PlayerCallback()

    fun registerPlayerCallback(executor: Executor, callback: SessionPlayer.PlayerCallback) {
        callbacks.add(executor to callback)
    }

    fun setAudioAttributes(attributes: AudioAttributesCompat) {
        player.setAudioAttributes(attributes.unwrap() as android.media.AudioAttributes)
    }

    fun setPlaybackParams(params: PlaybackParams) {
        player.playbackParams = android.media.PlaybackParams()
            .setAudioFallbackMode(params.audioFallbackMode)
            .setSpeed(params.speed)
    }

    fun setMediaItem(item: UriMediaItem) {
        this.item = item
    }

    fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    /** Completes when the media is ready to play, or has failed to load. */
    fun prepare(): ListenableFuture<Int> {
        val future = ResolvableFuture.create<Int>()
        try {
            player.setDataSource(context, item!!.uri)
            player.setOnPreparedListener {
                setState(PLAYER_STATE_PAUSED)
                future.set(RESULT_SUCCESS)
            }
            player.prepareAsync()
        } catch (e: Exception) {
            // Reported later, as a device's player reports it, once its callbacks are registered.
            Handler(Looper.getMainLooper()).post {
                setState(PLAYER_STATE_ERROR)
                future.set(RESULT_ERROR_UNKNOWN)
            }
        }
        return future
    }

    /**
     * Here play and pause change the state within the call and return nothing, whereas the
     * library's versions return a future and report the change once it is done.
     */
    fun play() {
        player.start()
        setState(PLAYER_STATE_PLAYING)
    }

    fun pause() {
        player.pause()
        setState(PLAYER_STATE_PAUSED)
    }

    fun seekTo(position: Long, mode: Int) {
        player.seekTo(position, mode)
    }

    fun close() {
        player.release()
        callbacks.clear()
    }

    private fun setState(state: Int) {
        playerState = state
        notify { it.onPlayerStateChanged(this, state) }
    }

    private fun notify(call: (SessionPlayer.PlayerCallback) -> Unit) {
        for ((executor, callback) in callbacks.toList()) executor.execute { call(callback) }
    }

    companion object {
        const val PLAYER_STATE_IDLE = 0
        const val PLAYER_STATE_PAUSED = 1
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_ERROR = 3
        const val SEEK_CLOSEST = android.media.MediaPlayer.SEEK_CLOSEST
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR_UNKNOWN = -1
    }
}
