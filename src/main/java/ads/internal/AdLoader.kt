/*
 * Turns ad responses into Ad objects and delivers them through a callback, either by sending a
 * fresh request through AdSdk.config or by decoding a Base64 payload the caller passes in. Both
 * paths end in extractAd, which reads only the first response of a batch, and both report an empty
 * batch as a no-fill failure. AdSdk.initialize must have run before requestAd, which depends on
 * the config being set. Every outcome, success or error, reaches the callback rather than being
 * thrown.
 */
package ads.internal

import android.content.Context
import android.util.Base64
import app.ads.Ad
import app.ads.AdSdk
import app.ads.withMessage
import app.ads.withThrowable
import device.util.XorCipher
import protocol.Api
import java.util.UUID

internal object AdLoader {
    /**
     * Request an ad with the given [size], and deliver it back to
     * the client as an [Ad].
     */
    fun requestAd(context: Context, adUnitID: String, size: Dimensions, callback: (Result<Ad>) -> Unit) {
        // Without a config no request is built: the caller gets a NOT_INITIALIZED failure and the
        // method returns at once.
        val config = AdSdk.config ?: run {
            callback(Result.failure(withMessage(Api.SdkErrorMessage.Reason.NOT_INITIALIZED, "SDK was not initialized before requesting ad unit: $adUnitID")))
            return
        }

        // Each request gets a random UUID as its id and the current wall-clock time in
        // milliseconds.
        val request = Api.AdRequest.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setTimestamp(System.currentTimeMillis())
            .setSdkParams(DeviceInfoProvider(context).buildParams())
            .setAdUnitId(adUnitID)
            .setSize(Api.Size.newBuilder().setWidth(size.width).setHeight(size.height))
            .build()

        // A Result is either a success or a failure, so only one of the two branches below invokes
        // the callback for each Result passed in.
        config.requestAds(request) {
            it.onSuccess {
                val ad = extractAd(it)
                if (ad != null) {
                    callback(Result.success(ad))
                } else {
                    callback(Result.failure(withMessage(Api.SdkErrorMessage.Reason.AD_RESPONSE_NO_FILL, "No ads returned for ad unit ID $adUnitID")))
                }
            }
            it.exceptionOrNull()?.let { throwable ->
                callback(Result.failure(throwable))
            }
        }
    }

    /**
     * Handle a base64 encoded string of an encrypted ad response, parse it and return it as an [Ad].
     */
    fun handleEncryptedPayload(payload: String, callback: (Result<Ad>) -> Unit) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
            // failure result.
            val batch = Base64.decode(payload, Base64.DEFAULT)

            val response = Api.AdResponseBatch.parseFrom(XorCipher.xorWithKey(batch))
            val ad = extractAd(response)
            if (ad != null) {
                callback(Result.success(ad))
            } else {
                callback(Result.failure(withMessage(Api.SdkErrorMessage.Reason.AD_RESPONSE_NO_FILL, "No ads in encrypted payload")))
            }
        } catch (t: Exception) {
            // Decoding and parsing errors are also reported with the AD_RESPONSE_NO_FILL reason;
            // withThrowable appends the exception's class name and message.
            callback(Result.failure(withThrowable(Api.SdkErrorMessage.Reason.AD_RESPONSE_NO_FILL, "Failed to parse encrypted response batch", t)))
        }
    }

    /**
     * Extract the first ad from the given [response].
     */
    private fun extractAd(response: Api.AdResponseBatch): Ad? {
        // An empty batch yields null, which both callers report as no fill; responses after index
        // 0 are never read.
        if (response.adResponsesCount == 0) {
            return null
        }

        val adResponse = response.getAdResponses(0)
        // placement is set only when the response has one, so it stays null instead of taking the
        // proto default.
        return Ad(
            id = adResponse.id,
            bundle = adResponse.bundle,
            markupCase = adResponse.markupCase,
            html = adResponse.html,
            vast = adResponse.vast,
            unifiedHTML = adResponse.unifiedHtml,
            native = adResponse.native,
            creativeType = adResponse.publisherCreativeType,
            logicalSize = adResponse.logicalSize,
            impressionURL = adResponse.impressionUrl,
            skipDelaySeconds = adResponse.skipDelaySeconds.value,
            placement = adResponse.takeIf { it.hasPlacement() }?.placement,
            adResponse = adResponse,
            timestamp = adResponse.timestamp
        )
    }
}
