/*
 * Checks VastTracker with a fake HTTP client. A START event has two valid URLs and one malformed
 * URL. An unknown event type has one URL. COMPLETE's URL is at a host where requests fail. The
 * companion has one CREATIVE_VIEW URL. Each event fires its URLs only once. The malformed URL and
 * the failed request both reach the error callback as messages.
 */
package ads.internal

import app.ads.HttpClient
import app.ads.SdkError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protocol.Api.Vast
import protocol.Api.Vast.CompanionAd
import protocol.Api.Vast.Creative.TrackingEvent
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VastTrackerTest {
    @Test
    fun eventsFireOnceAndBadUrlsAndFailedRequestsAreReported() {
        val requested = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val creative = Vast.Creative.newBuilder()
        for ((type, uri) in listOf(TrackingEvent.EventType.START to "https://t.example/start", TrackingEvent.EventType.START to "nonsense",
                TrackingEvent.EventType.START to "https://t.example/start2", TrackingEvent.EventType.UNKNOWN_EVENT_TYPE to "https://t.example/unknown",
                TrackingEvent.EventType.COMPLETE to "https://down.example/complete")) {
            creative.addTrackingEvents(TrackingEvent.newBuilder().setType(type).setUri(uri))
        }
        val companion = CompanionAd.newBuilder().addTrackingEvents(CompanionAd.TrackingEvent.newBuilder()
            .setType(CompanionAd.TrackingEvent.EventType.CREATIVE_VIEW).setUri("https://t.example/view"))
        val client = object : HttpClient {
            override fun get(url: URL, completionHandler: (Result<HttpClient.Response>) -> Unit) {
                requested += url.toString()
                // Any request to the failing host completes with an IOException; every other
                // request succeeds with 200.
                completionHandler(if (url.host == "down.example") Result.failure(IOException("down")) else Result.success(HttpClient.Response(200, "OK")))
            }
        }
        val tracker = VastTracker(Vast.newBuilder().setCreative(creative).setCompanion(companion).build(),
            { errors += (it as SdkError.SDKError).message }, client)
        // START is tracked twice, and UNKNOWN_EVENT_TYPE is tracked as well.
        for (type in listOf(TrackingEvent.EventType.START, TrackingEvent.EventType.START, TrackingEvent.EventType.UNKNOWN_EVENT_TYPE, TrackingEvent.EventType.COMPLETE)) {
            tracker.trackCreativeEvent(type)
        }
        tracker.trackCompanionEvent(CompanionAd.TrackingEvent.EventType.CREATIVE_VIEW)
        tracker.trackCompanionEvent(CompanionAd.TrackingEvent.EventType.CREATIVE_VIEW)
        // Both valid START URLs are requested once, even though START was tracked twice. The
        // unknown type's URL is never requested, and the companion URL is requested once despite
        // two calls.
        assertEquals(listOf("https://t.example/start", "https://t.example/start2", "https://down.example/complete", "https://t.example/view"), requested)
        // The error messages name the malformed text, or the failed URL along with its exception.
        assertEquals(listOf("Malformed URL: nonsense", "Failed making HTTP request to https://down.example/complete: java.io.IOException: down"), errors)
    }
}
