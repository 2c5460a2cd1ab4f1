// Stand-in for androidx.media2's SessionPlayer, which no registry here serves: only what
// VideoPlayerView uses, the player callback that the stand-in MediaPlayer calls.
package androidx.media2.common

abstract class SessionPlayer {
    open class PlayerCallback {
        open fun onPlayerStateChanged(player: SessionPlayer, playerState: Int) {}
        open fun onPlaybackCompleted(player: SessionPlayer) {}
        open fun onSeekCompleted(player: SessionPlayer, position: Long) {}
    }
}
