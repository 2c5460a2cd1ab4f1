/*
 * Checks two logging rules against the test server. The first is that AdTimingLogger sends one
 * interval metric for each step of REQUEST, RESPONSE, SHOW, DISPLAY and CLICK, and only when the
 * steps come in that order. The second is that BatchingLogger keeps no-fill errors and most Twirp
 * errors out of the batch it uploads.
 */
package ads.internal

import app.ads.AdSdk
import app.ads.SdkError
import app.ads.SdkTest
import app.ads.withMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import protocol.Api
import protocol.Api.SDKMetricType
import stubs.Device

class LoggerRulesTest : SdkTest() {
    @Test
    fun timingFollowsTheEventOrderAndLogsEachInterval() {
        AdSdk.initialize(activity, KEY)
        val logger = BatchingLogger(activity, "timing")
        val timing = AdTimingLogger(logger)
        // Out of order: a response before any request, a show before the response.
        timing.recordEvent(AdEvent.RESPONSE)
        timing.recordEvent(AdEvent.REQUEST)
        // SHOW comes before any RESPONSE that follows the REQUEST, so it adds no interval.
        timing.recordEvent(AdEvent.SHOW)
        // Now the steps arrive in order, and each one adds one interval metric. The second CLICK
        // has no later step to close, so it adds nothing.
        for (event in listOf(AdEvent.RESPONSE, AdEvent.SHOW, AdEvent.DISPLAY, AdEvent.CLICK, AdEvent.CLICK)) {
            timing.recordEvent(event)
        }
        // After reset, this RESPONSE has no REQUEST to measure from, so no fifth metric appears.
        timing.reset()
        timing.recordEvent(AdEvent.RESPONSE)
        // The test then waits until the server has received metrics for the "timing" ad unit.
        logger.update()
        val sent = { server.metricReports.filter { it.adUnitId == "timing" }.flatMap { it.metricsList } }
        Device.runUntil { sent().isNotEmpty() }
        assertEquals(
            listOf(SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS, SDKMetricType.AD_RESPONSE_TO_SHOW_DURATION_MS,
                SDKMetricType.AD_SHOW_TO_DISPLAY_DURATION_MS, SDKMetricType.AD_DISPLAY_TO_CLICK_DURATION_MS),
            sent().map { it.type }
        )
        // Every interval is sent as a non-negative int64.
        assertTrue(sent().all { it.valueCase == Api.SDKMetric.ValueCase.VALUE_INT64 && it.valueInt64 >= 0 })
    }

    @Test
    fun theLoggerQueuesAllButNoFillsAndRetryableTwirpErrors() {
        AdSdk.initialize(activity, KEY)
        val logger = BatchingLogger(activity, "filter")
        logger.logError(withMessage(Api.SdkErrorMessage.Reason.AD_RESPONSE_NO_FILL, ""))
        // The first and last Twirp reasons are dropped from the list. The assertion below expects
        // only RESPONSE_DESERIALIZATION_FAILED to get through among the remaining ones.
        for (reason in Api.TwirpErrorMessage.Reason.entries.drop(1).dropLast(1)) {
            logger.logError(SdkError.TwirpError("RequestAds", reason, "$reason"))
        }
        logger.logError(withMessage(Api.SdkErrorMessage.Reason.JS_ERROR, "oops"))
        logger.update()
        val sent = { server.errorReports.filter { it.adUnitId == "filter" }.flatMap { it.errorsList } }
        Device.runUntil { sent().isNotEmpty() }
        // For each sent error, the Twirp reason name is used when the error has one, otherwise the
        // SDK reason name.
        assertEquals(listOf("RESPONSE_DESERIALIZATION_FAILED", "JS_ERROR"), sent().map { it.twirpError.reason.name.takeIf { _ -> it.hasTwirpError() } ?: it.sdkError.reason.name })
        // The no-fill error is not sent, but it still appears in logcat, and its empty message is
        // shown as "<no message>".
        assertTrue(ShadowLog.getLogsForTag("AdSdk/Logger").any { it.msg == "Error AD_RESPONSE_NO_FILL, <no message>" })
    }
}
