// Stand-in for androidx.media2's VideoView, which no registry here serves: a layout that shows the
// stand-in MediaPlayer's video on a SurfaceView, with a media control view that its user may remove.
package androidx.media2.widget

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.media2.common.SessionPlayer
import androidx.media2.player.MediaPlayer

open class VideoView(context: Context) : FrameLayout(context) {
    private val surfaceView = SurfaceView(context)
    private var player: MediaPlayer? = null

    val mediaControlView: View = View(context)

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(mediaControlView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                player?.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player?.setSurface(null)
            }
        })
    }

    fun setPlayer(player: SessionPlayer) {
        this.player = player as? MediaPlayer
    }
}
