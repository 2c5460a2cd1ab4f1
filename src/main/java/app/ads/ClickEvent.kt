/*
 * Event of type CLICK carrying the target URL and where the click should open.
 */
package app.ads

import java.net.URL

class ClickEvent(val url: URL, val clickType: Event.ClickType) : Event(Event.EventType.CLICK)
