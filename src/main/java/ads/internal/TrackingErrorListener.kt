/*
 * Single-method callback that receives a tracking failure as an SdkError.
 */
package ads.internal

import app.ads.SdkError

internal fun interface TrackingErrorListener {
    fun onError(error: SdkError)
}
