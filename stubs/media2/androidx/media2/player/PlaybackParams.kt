// Stand-in for androidx.media2's PlaybackParams, which no registry here serves: the values the
// stand-in MediaPlayer hands to the framework's player.
package androidx.media2.player

class PlaybackParams private constructor(val audioFallbackMode: Int, val speed: Float) {
    class Builder {
        private var audioFallbackMode = 0
        private var speed = 1f

        fun setAudioFallbackMode(mode: Int) = apply { audioFallbackMode = mode }

        fun setSpeed(speed: Float) = apply { this.speed = speed }

        fun build() = PlaybackParams(audioFallbackMode, speed)
    }
}
