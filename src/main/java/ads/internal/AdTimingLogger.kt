package ads.internal

import app.ads.AdSdk
import java.util.Date
import protocol.Api

/**
 * This class is responsible for logging timing metrics associated with specific ad lifecycle
 * events. It assumes a strict order that events must be processed in, rejecting events that are out
 * of order.
 *
 * Times are recorded between events by calling recordEvent() on the AdTimingLogger with the most
 * recent event and logging the time since the previous event. The event passed to recordEvent must
 * be the next event in the sequence relative to the last event passed. When ordering is not
 * respected an error is logged and the event is ignored. Call reset() to start a new sequence.
 */
internal class AdTimingLogger(private val logger: BatchingLogger) {
    private var lastEventTime: Long? = null
    private var currentEvent: AdEvent = AdEvent.UNKNOWN

    fun recordEvent(event: AdEvent) {
        // Repeated clicks are ignored, but all other further repetitions of an event indicate
        // an error.
        if (event == AdEvent.CLICK && currentEvent == AdEvent.CLICK) {
            return
        }

        // The next event's code must be exactly one above the current one. After reset() the
        // current event is UNKNOWN (0), so only REQUEST (1) is accepted. After CLICK (5) only
        // repeated clicks are tolerated until reset().
        if (event.code != currentEvent.code + 1) {
            AdSdk.logError("AdTimingLogger", "Timing event ${event.name} passed while current event is ${currentEvent.name}")
            return
        }

        if (event == AdEvent.REQUEST) {
            // Request event starts a new timing sequence
            lastEventTime = Date().time
            currentEvent = event
            return
        }

        // The sequence check lets only RESPONSE through CLICK reach this point, and each of those
        // has an entry in EVENT_METRIC_TYPES.
        val metricType = EventMetricMap.EVENT_METRIC_TYPES.getValue(event)
        if (metricType == Api.SDKMetricType.UNKNOWN_METRIC_TYPE) {
            AdSdk.logError("AdTimingLogger", "Timing event ${event.name} not associated with a known metric type")
            return
        }

        val eventAt = lastEventTime
        if (eventAt == null) {
            AdSdk.logError("AdTimingLogger", "observe called with event ${event.name}, but eventAt is null")
            return
        }

        val now = Date().time

        // Duration since the previous event, measured with wall clock time
        val duration = now - eventAt
        // Example: REQUEST at 1000 ms and RESPONSE at 1250 ms give 250, logged as
        // AD_REQUEST_TO_RESPONSE_DURATION_MS.
        val metric = Api.SDKMetric.newBuilder()
            .setType(metricType)
            .setValueInt64(duration)
            .build()

        logger.logMetric(metric)

        // State advances only after a metric is logged. Every early return above leaves
        // currentEvent and lastEventTime as they were.
        currentEvent = event
        lastEventTime = now
    }

    fun reset() {
        // This makes REQUEST the only event accepted next.
        currentEvent = AdEvent.UNKNOWN
        lastEventTime = null
    }
}
