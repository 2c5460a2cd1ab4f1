/*
 * Callbacks a web ad view uses to report taps, rewards, metrics, loading, errors and URL requests
 * to its host. Only onError, onAdFailed, onOpenUrl and onTrackingUrl must be implemented; the rest
 * do nothing by default.
 */
package ads.internal

import app.ads.ErrorEvent
import app.ads.FailEvent
import app.ads.MetricEvent
import java.net.URL

interface MraidListener {
    fun onTap() {}
    fun onReward() {}
    fun onMetric(evt: MetricEvent) {}
    fun onCloseRequested() {}
    fun onPageLoaded() {}
    fun onSetOrientationProperties(allowOrientationChange: Boolean?, orientation: Orientation?) {}
    fun onLoaded() {}
    fun onError(error: ErrorEvent)
    fun onAdFailed(error: FailEvent) // Errors that fail the ad, e.g. JS syntax errors
    fun onOpenUrl(url: URL)
    fun onTrackingUrl(url: URL)
    fun onImpression(){}
}
