/*
 * Hosts an HTML ad creative and forwards what happens in it to an MraidListener. Page scripts call
 * in through an MraidBridge registered as "loMRAIDInterface", and this class implements the
 * bridge's callbacks. Commands go the other way through runMraidCommand, which calls methods on
 * window.loMRAIDAdapter. After the page finishes loading, link navigations are intercepted and,
 * like open(), routed through handleNavigation, which forwards a URL only after the user has
 * touched the view. Console messages are logged, and console errors become listener errors or ad
 * failures.
 */
package ads.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ads.ErrorEvent
import app.ads.FailEvent
import app.ads.AdSdk
import app.ads.MetricEvent
import app.ads.SdkError
import app.ads.withMessage
import org.json.JSONObject
import protocol.Api

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
internal class MraidWebView(context: Context, private val listener: MraidListener) :
    WebView(context),
    MraidBridge.Listener {
    /**
     * Set in onPageFinished and never reset. Until then URL loads are left to the WebView, so the
     * initial HTML load is not intercepted.
     */
    private var pageLoaded: Boolean = false
    /**
     * Whatever the parser reports goes straight to listener.onError. URL callbacks fire only when
     * parseUrl returns non-null.
     */
    private val urlResolver = UrlParser { listener.onError(it) }

    /**
     * Becomes true on the first touch of any kind and stays true for the life of the view.
     */
    private var userInteracted: Boolean = false

    init {
        this.id = View.generateViewId()

        this.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                // Returning true marks the message as handled. A null message returns false,
                // leaving it to the default handling.
                message?.let {
                    logConsoleMessage(it)
                } ?: run {
                    return false
                }
                return true
            }
        }

        this.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                pageLoaded = true
                AdSdk.logDebug("HTMLView", "onPageFinished")
                super.onPageFinished(view, url)
                // Features are injected on every page finish, before the listener hears that the
                // page loaded.
                injectSupportedFeatures()
                listener.onPageLoaded()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true stops the WebView's own load and hands the URL to
                // handleNavigation instead.
                if (pageLoaded && request != null) {
                    handleNavigation(request.url.toString())
                    return true
                }
                return false
            }

            // Deprecated overload
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // The same rule for the older callback that receives the URL as a string.
                if (pageLoaded && url != null) {
                    handleNavigation(url)
                    return true
                }
                return false
            }
        }

        this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Returning false lets the WebView still process the touch. onTap fires only on
                // ACTION_UP, so a press-and-release produces one call.
                userInteracted = true
                if (event.action == MotionEvent.ACTION_UP) {
                    AdSdk.logDebug("HTMLView", "HTML tapped")
                    listener.onTap()
                }
                return false
            }
        })

        settings.javaScriptEnabled = true
        // Lets the creative start media without a user gesture.
        settings.mediaPlaybackRequiresUserGesture = false
        // Page scripts reach the bridge under this global name.
        addJavascriptInterface(MraidBridge(this), "loMRAIDInterface")
    }

    /**
     * The close request is only forwarded to the listener; the view itself is left as is.
     */
    override fun close() {
        listener.onCloseRequested()
    }

    override fun openTracked(urlString: String) {
        // Unlike open(), tracked URLs skip the user-interaction check.
        urlResolver.parseUrl(urlString, Api.SdkErrorMessage.Reason.MRAID_TRACK_OPEN_INVALID_URL)?.let {
            listener.onTrackingUrl(it)
        }
    }

    override fun open(url: String) {
        handleNavigation(url)
    }

    override fun error(error: SdkError) {
        listener.onError(ErrorEvent(error))
    }

    override fun trackWrapperEvent(message: JSONObject) {
        val eventName = message.getString("event")
        if (eventName != null) {
            // Each known event name calls one listener method and returns. Any other name falls
            // through to the error below.
            when (eventName) {
                "loaded" -> {
                    listener.onLoaded()
                    return
                }
                "adFailed" -> {
                    listener.onAdFailed(FailEvent(JsonParsers.parseError(message)))
                    return
                }
                "reward" -> {
                    listener.onReward()
                    return
                }
                "requestTracker" -> {
                    // Uses the message's "url" field and the same reason code as openTracked.
                    urlResolver.parseUrl(message.getString("url"), Api.SdkErrorMessage.Reason.MRAID_TRACK_OPEN_INVALID_URL)?.let {
                        listener.onTrackingUrl(it)
                    }
                    return
                }
                "metric" -> {
                    listener.onMetric(MetricEvent(JsonParsers.parseMetric(message)))
                    return
                }
                "error" -> {
                    listener.onError(ErrorEvent(JsonParsers.parseError(message)))
                    return
                }
                "impression" -> {
                    listener.onImpression()
                    return
                }
            }
        }
        // Reached only for unrecognized names, and the name is included in the error message.
        listener.onError(
            ErrorEvent(
                withMessage(
                    Api.SdkErrorMessage.Reason.MRAID_TRACK_WRAPPER_EVENT_NOT_RECOGNIZED,
                    "Unknown event: $eventName"
                )
            )
        )
    }

    fun loadHtml(html: String) {
        // Loads the creative from a string rather than a URL. Finishing that load triggers
        // onPageFinished above.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    override fun setOrientation(allowChange: Boolean?, orientation: Orientation?) {
        listener.onSetOrientationProperties(allowChange, orientation)
    }

    internal fun setMRAIDViewable(viewable: Boolean) {
        // For example, viewable = true sends "setViewable(true)".
        runMraidCommand("setViewable($viewable)")
    }

    fun runMraidCommand(command: String) {
        // The leading check turns the command into a no-op when the page defines no adapter. For
        // "setViewable(false)" this evaluates "window.loMRAIDAdapter &&
        // window.loMRAIDAdapter.setViewable(false)", and the result is discarded.
        evaluateJavascript("window.loMRAIDAdapter && window.loMRAIDAdapter.$command", null)
    }

    fun injectSupportedFeatures() {
        // Only inlineVideo varies: it follows whether the view is hardware-accelerated. Every
        // other feature is always reported as false.
        runMraidCommand(
            """
        setSupportedFeatures({
          sms: false,
          tel: false,
          calendar: false,
          storePicture: false,
          inlineVideo: ${isHardwareAccelerated},
          vpaid: false,
          location: false,
        })
      """.trimIndent()
        )
    }

    fun handleNavigation(urlString: String) {
        // Play Store market links are rewritten to their web equivalent
        var adjustedUrlString = urlString
        if (adjustedUrlString.startsWith("market://details")) {
            adjustedUrlString = adjustedUrlString.replace("market://details", "https://play.google.com/store/apps/details")
        }

        // The rewrite runs first, so the reported error carries the rewritten URL.
        if (!userInteracted) {
            // Navigation before the user has touched the ad is reported as an error
            listener.onError(
                ErrorEvent(
                    withMessage(
                        Api.SdkErrorMessage.Reason.NAVIGATION_WITHOUT_USER_INTERACTION,
                        adjustedUrlString
                    )
                )
            )
            return
        }

        // A URL that fails to parse is reported with the invalid-open reason, and nothing is
        // opened.
        urlResolver.parseUrl(adjustedUrlString, Api.SdkErrorMessage.Reason.MRAID_OPEN_INVALID_URL)?.let {
            listener.onOpenUrl(it)
        }
    }

    private fun logConsoleMessage(message: ConsoleMessage) {
        // Errors and warnings go to logError, log and tip messages to logInfo, and every other
        // level to logDebug.
        val logFns: (tag: String, message: String) -> Unit = when (message.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR, ConsoleMessage.MessageLevel.WARNING -> AdSdk::logError
            ConsoleMessage.MessageLevel.LOG, ConsoleMessage.MessageLevel.TIP -> AdSdk::logInfo
            else -> AdSdk::logDebug
        }

        val msg = "${message.message()} (line ${message.lineNumber()})"
        logFns("HTMLView/Console", msg)

        // Errors are special. Not only are they logged like the other messages, but they
        // may fail an ad because of a JavaScript syntax error
        if (message.messageLevel() === ConsoleMessage.MessageLevel.ERROR) {
            // Only ERROR-level messages reach the listener; warnings are logged but never
            // forwarded. A message containing "Uncaught SyntaxError" fails the ad, while any other
            // error is only reported.
            if (msg.contains("Uncaught SyntaxError")) {
                listener.onAdFailed(FailEvent(withMessage(Api.SdkErrorMessage.Reason.JS_SYNTAX_ERROR, msg)))
            } else {
                listener.onError(ErrorEvent(withMessage(Api.SdkErrorMessage.Reason.JS_ERROR, msg)))
            }
        }
    }
}
