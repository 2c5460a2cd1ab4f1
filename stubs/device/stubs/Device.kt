// Stand-in for the device, under Robolectric: plays what a phone would do for the SDK and that
// Robolectric does not, namely running the main looper while the SDK's background threads work,
// starting the activities the app asks for, and a web page's part (its load finishing, its MRAID
// messages and the user's taps), since no JavaScript runs here.
package stubs

import ads.internal.MraidBridge
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object Device {
    /** Runs the main looper until [done] holds, for at most [seconds] of real time. */
    fun runUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** Lets [millis] of the device's clock pass, firing the timers due. */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Starts the activity [from] asked for last, as the system would. */
    fun startNext(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The first web view under [view]. */
    fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /** The page in [webView] finished loading. */
    fun finishPage(webView: WebView) {
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page in [webView] posts [json] to the SDK's MRAID bridge. */
    fun postMessage(webView: WebView, json: String) {
        (shadowOf(webView).getJavascriptInterface("loMRAIDInterface") as MraidBridge).postMessage(json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user taps [view]. */
    fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
        }
    }
}
