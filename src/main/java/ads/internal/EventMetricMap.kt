package ads.internal

import protocol.Api

/**
 * This object provides a map of ad lifecycle events to the metric types that should be
 * reported for the corresponding events.
 */
internal object EventMetricMap {
    /**
     * Each metric covers the interval that ends at its key event. REQUEST has no entry because it
     * only starts the timing.
     */
    val EVENT_METRIC_TYPES: Map<AdEvent, Api.SDKMetricType> = mapOf(
        AdEvent.RESPONSE to Api.SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS,
        AdEvent.SHOW to Api.SDKMetricType.AD_RESPONSE_TO_SHOW_DURATION_MS,
        AdEvent.DISPLAY to Api.SDKMetricType.AD_SHOW_TO_DISPLAY_DURATION_MS,
        AdEvent.CLICK to Api.SDKMetricType.AD_DISPLAY_TO_CLICK_DURATION_MS
    ).withDefault { Api.SDKMetricType.UNKNOWN_METRIC_TYPE }
}
