/*
 * Event of type METRIC carrying one SDKMetric protobuf message.
 */
package app.ads

import protocol.Api

class MetricEvent(val metric: Api.SDKMetric) : Event(Event.EventType.METRIC)
