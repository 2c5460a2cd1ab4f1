/*
 * Hides the status and navigation bars for a full-screen view, choosing the API by platform level:
 * WindowInsetsController on Android R and later, and system UI visibility flags before that.
 */
package ads.interstitial

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import device.util.DeviceCapabilities

/**
 * Hides the system UI elements (like the status bar and navigation bar) to provide full-screen experience.
 */
internal fun Activity.hideSystemBars() {
    if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.R)) {
        val barType = WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars()
        window.decorView.windowInsetsController?.apply {
            hide(barType)
            // Bars hidden this way come back briefly on a swipe from the screen edge and then hide
            // again.
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    } else {
        // IMMERSIVE_STICKY gives the same swipe-to-peek behaviour here, and the LAYOUT flags lay
        // out content as if the bars were absent, so it does not shift when they appear.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
