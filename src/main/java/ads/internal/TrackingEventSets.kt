/*
 * Fixes which VAST event types VastTracker treats as unrepeatable: the six creative playback
 * milestones and the companion's creative view. The internal getters hand out the same private
 * sets.
 */
package ads.internal

import protocol.Api

private val CREATIVE_EVENT_TYPES =
    setOf(
        Api.Vast.Creative.TrackingEvent.EventType.CREATIVE_VIEW,
        Api.Vast.Creative.TrackingEvent.EventType.START,
        Api.Vast.Creative.TrackingEvent.EventType.FIRST_QUARTILE,
        Api.Vast.Creative.TrackingEvent.EventType.MIDPOINT,
        Api.Vast.Creative.TrackingEvent.EventType.THIRD_QUARTILE,
        Api.Vast.Creative.TrackingEvent.EventType.COMPLETE,
    )
private val COMPANION_EVENT_TYPES = setOf(Api.Vast.CompanionAd.TrackingEvent.EventType.CREATIVE_VIEW)

internal val companionEventTypes: Set<Api.Vast.CompanionAd.TrackingEvent.EventType> get() = COMPANION_EVENT_TYPES
internal val creativeEventTypes: Set<Api.Vast.Creative.TrackingEvent.EventType> get() = CREATIVE_EVENT_TYPES
