/*
 * Event of type ERROR whose only payload is an SdkError.
 */
package app.ads

class ErrorEvent(val error: SdkError) : Event(Event.EventType.ERROR)
