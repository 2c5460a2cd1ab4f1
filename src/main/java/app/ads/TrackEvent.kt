/*
 * Event of type TRACK whose only payload is a URL.
 */
package app.ads

import java.net.URL

class TrackEvent(val url: URL) : Event(Event.EventType.TRACK)
