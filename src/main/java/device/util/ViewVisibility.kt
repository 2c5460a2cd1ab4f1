package device.util

import android.content.res.Resources
import android.graphics.Rect
import android.view.View

internal object ViewVisibility {
    fun isVisibleOnScreen(view: View?): Boolean {
        // Null, hidden or detached views are never visible.
        if (view != null && view.isShown && view.parent != null) {
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            val screenRect = Rect(0, 0, screenWidth, screenHeight)
            val viewRect = Rect()
            // True when the view has a visible part and its global rect overlaps the full screen
            // by any amount.
            return view.getGlobalVisibleRect(viewRect) && viewRect.intersect(screenRect)
        }
        return false
    }
}
