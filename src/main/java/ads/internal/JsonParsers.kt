/*
 * Converts JSON payloads from the web ad's wrapper events into SDK error and metric values.
 */
package ads.internal

import app.ads.SdkError
import app.ads.withMessage
import org.json.JSONObject
import protocol.Api

object JsonParsers {
    fun parseError(obj: JSONObject): SdkError.SDKError {
        // optInt yields 0 when "reason" is absent or not a number, and forNumber then maps that
        // number.
        val reason = obj.optInt("reason")
        val message = obj.optString("message")
        return withMessage(
            Api.SdkErrorMessage.Reason.forNumber(reason),
            message
        )
    }

    fun parseMetric(obj: JSONObject): Api.SDKMetric {
        val metric = obj.optInt("metric")
        val builder = Api.SDKMetric.newBuilder()
            .setType(Api.SDKMetricType.forNumber(metric))
        // The int64 value wins when both keys are present. With neither key, the metric's value
        // stays unset.
        if (obj.has("valueInt64")) {
            builder.setValueInt64(obj.optLong("valueInt64"))
        } else if (obj.has("valueDouble")) {
            builder.setValueDouble(obj.optDouble("valueDouble"))
        }
        return builder.build()
    }
}
