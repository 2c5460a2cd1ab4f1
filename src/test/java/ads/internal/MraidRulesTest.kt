/*
 * Checks three parsing rules from the page side. MraidBridge passes known commands to its listener
 * and reports unknown commands and bad JSON as errors. UrlParser returns a URL or reports the
 * input it could not parse. JsonParsers fall back to default values for missing fields.
 */
package ads.internal

import android.os.Looper
import app.ads.ErrorEvent
import app.ads.SdkError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import protocol.Api

@RunWith(RobolectricTestRunner::class)
class MraidRulesTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty list.
     */
    private val calls = mutableListOf<String>()

    /**
     * Turns an error into "REASON message". This fails if the error is not an SdkError.SDKError.
     */
    private fun describe(error: SdkError) = (error as SdkError.SDKError).let { "${it.reason} ${it.message}" }

    @Test
    fun theBridgeDispatchesCommandsAndReportsUnknownOnesAndBadJson() {
        val bridge = MraidBridge(object : MraidBridge.Listener {
            override fun trackWrapperEvent(params: JSONObject) { calls += "wrapper ${params.getString("event")}" }
            override fun open(url: String) { calls += "open $url" }
            override fun openTracked(url: String) { calls += "tracked $url" }
            override fun close() { calls += "close" }
            override fun setOrientation(allowChange: Boolean?, orientation: Orientation?) { calls += "orientation $allowChange $orientation" }
            // Only the text before the first colon is kept, so any detail after it is not
            // compared.
            override fun error(error: SdkError) { calls += describe(error).substringBefore(":") }
        })
        // The "sideways" orientation is expected to reach the listener as null. "resize" is
        // expected to be an unknown command. An open with no url, and text that is not JSON, are
        // both expected to be JSON errors.
        for (message in listOf(
            """{"command": "open", "url": "u"}""",
            """{"command": "liftoffTrackOpen", "url": "t"}""",
            """{"command": "close"}""",
            """{"command": "setOrientationProperties", "allowOrientationChange": true, "forceOrientation": "portrait"}""",
            """{"command": "setOrientationProperties", "allowOrientationChange": false, "forceOrientation": "sideways"}""",
            """{"command": "liftoffTrackWrapperEvent", "event": "loaded"}""",
            """{"command": "resize"}""",
            """{"command": "open"}""",
            "not json",
        )) {
            bridge.postMessage(message)
        }
        // The calls are checked only after the main looper has run its queued tasks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("open u", "tracked t", "close", "orientation true PORTRAIT", "orientation false null", "wrapper loaded",
                "MRAID_COMMAND_NOT_RECOGNIZED Unknown command", "MRAID_JSON_EXCEPTION Failed to parse JSON message",
                "MRAID_JSON_EXCEPTION Failed to parse JSON message"),
            calls
        )
    }

    @Test
    fun theUrlParserReportsWhatItCannotParse() {
        val parser = UrlParser { event: ErrorEvent -> calls += describe(event.error) }
        // A valid URL comes back as a URL and reports nothing.
        assertEquals("https://example.com/a", parser.parseUrl("https://example.com/a", Api.SdkErrorMessage.Reason.MRAID_OPEN_INVALID_URL).toString())
        assertNull(parser.parseUrl("not a url", Api.SdkErrorMessage.Reason.MRAID_OPEN_INVALID_URL))
        // A null input is reported too, with the text "null" as its message.
        assertNull(parser.parseUrl(null, Api.SdkErrorMessage.Reason.AD_RESPONSE_INVALID_IMPRESSION_URL))
        assertEquals(listOf("MRAID_OPEN_INVALID_URL not a url", "AD_RESPONSE_INVALID_IMPRESSION_URL null"), calls)
    }

    @Test
    fun thePageMessagesFallBackToDefaults() {
        // An empty object gives UNKNOWN_SDK_REASON with an empty message.
        assertEquals("UNKNOWN_SDK_REASON ", describe(JsonParsers.parseError(JSONObject())))
        assertEquals("JS_ERROR bad", describe(JsonParsers.parseError(JSONObject("""{"reason": 20, "message": "bad"}"""))))
        val empty = JsonParsers.parseMetric(JSONObject())
        // An empty metric object gives an unknown type and no value set.
        assertEquals(listOf(Api.SDKMetricType.UNKNOWN_METRIC_TYPE, Api.SDKMetric.ValueCase.VALUE_NOT_SET), listOf(empty.type, empty.valueCase))
        val both = JsonParsers.parseMetric(JSONObject("""{"metric": 1, "valueInt64": 5, "valueDouble": 2.5}"""))
        // When both values are given, the int64 value is read back.
        assertEquals(5L, both.valueInt64)
        assertEquals(2.5, JsonParsers.parseMetric(JSONObject("""{"valueDouble": 2.5}""")).valueDouble, 0.0)
    }
}
