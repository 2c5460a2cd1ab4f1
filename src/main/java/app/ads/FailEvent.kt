/*
 * Event of type FAIL whose only payload is an SdkError.
 */
package app.ads

class FailEvent(val error: SdkError) : Event(Event.EventType.FAIL)
