package ads.internal

import app.ads.HttpClient
import app.ads.AdSdk
import app.ads.withMessage
import app.ads.withThrowable
import com.google.protobuf.Internal.EnumLite
import protocol.Api
import java.net.MalformedURLException
import java.net.URL

/**
 * VastTracker tracks and fires VAST events.
 * @param vast the VAST ad response object.
 */
internal class VastTracker(
    vast: Api.Vast,
    private val listener: TrackingErrorListener,
    private val httpClient: HttpClient = HttpClient.client,
) {
    /**
     * Built at construction, so malformed URLs in the response are reported to the listener once,
     * before any event is tracked.
     */
    private val creativeEvents =
        TrackingEventGroup(
            vast.creative.trackingEventsList,
            { event: Api.Vast.Creative.TrackingEvent -> event.type },
            { event: Api.Vast.Creative.TrackingEvent -> event.uri },
            creativeEventTypes,
        )
    private val companionEvents =
        TrackingEventGroup(
            vast.companion.trackingEventsList,
            { event: Api.Vast.CompanionAd.TrackingEvent -> event.type },
            { event: Api.Vast.CompanionAd.TrackingEvent -> event.uri },
            companionEventTypes,
        )

    /**
     * Tracks and fires a companion event.
     * @param eventType the event type.
     */
    fun trackCompanionEvent(eventType: Api.Vast.CompanionAd.TrackingEvent.EventType) {
        companionEvents.track(eventType)
    }

    /**
     * Tracks and fires a creative event.
     * @param eventType the event type.
     */
    fun trackCreativeEvent(eventType: Api.Vast.Creative.TrackingEvent.EventType) {
        creativeEvents.track(eventType)
    }

    private inner class TrackingEventGroup<Event, EventType : EnumLite>(
        trackingEvents: List<Event>,
        typeExtractor: (Event) -> EventType,
        uriStringExtractor: (Event) -> String,
        private val unrepeatable: Set<EventType>,
    ) {
        /**
         * Holds only types with at least one well-formed URL. A type with several entries keeps
         * every URL, in response order.
         */
        private val trackingEventUrls: Map<EventType, List<URL>> = buildUrlMap(trackingEvents, typeExtractor, uriStringExtractor)
        private val firedEvents = mutableSetOf<EventType>()

        private fun buildUrlMap(
            list: List<Event>,
            typeExtractor: (Event) -> EventType,
            uriStringExtractor: (Event) -> String,
        ): Map<EventType, List<URL>> {
            val trackingEventUrls = HashMap<EventType, MutableList<URL>>(list.size)
            for (event in list) {
                val type = typeExtractor(event)
                // Events whose type has number 0 get no entry, so track() finds no URLs for them
                // and does nothing.
                if (type.number == 0) {
                    continue
                }
                val uriString = uriStringExtractor(event)
                val url =
                    try {
                        URL(uriString)
                    } catch (e: MalformedURLException) {
                        // A bad URL is reported and skipped, and the rest of the list is still
                        // parsed.
                        listener.onError(withMessage(Api.SdkErrorMessage.Reason.VAST_TRACKING_ERROR, "Malformed URL: $uriString"))
                        continue
                    }
                val urls = trackingEventUrls.getOrPut(type) { mutableListOf() }
                urls.add(url)
            }
            return trackingEventUrls
        }

        /**
         * Fires a particular event, if any tracking URLs for the provided event have been configured.
         * Unrepeatable events are fired only once. Failed requests are reported and not retried.
         */
        fun track(eventType: EventType) {
            // Types with no URLs return here without being recorded in firedEvents.
            val urls = trackingEventUrls[eventType] ?: return
            // Don't fire an unrepeatable event twice.
            if (firedEvents.contains(eventType) && unrepeatable.contains(eventType)) {
                return
            }
            // Every fired type is recorded, but only types in unrepeatable are blocked on later
            // calls. Other types fire on each call.
            firedEvents.add(eventType)

            // Fire trackers.
            for (url in urls) {
                // Requests are issued in list order, and any failure is reported separately for
                // each URL. Failures never stop the loop.
                httpClient.get(url) { result ->
                    result.onSuccess { response ->
                        AdSdk.logDebug("VASTTracking", "$url ${response.code} ${response.message}")
                    }

                    result.onFailure {
                        listener.onError(withThrowable(Api.SdkErrorMessage.Reason.VAST_TRACKING_ERROR, "Failed making HTTP request to $url", it))
                    }
                }
            }
        }
    }
}
