/*
 * Base event tagged by an EventType, which subclasses extend with payloads; ClickType says where a
 * click should open.
 */
package app.ads

open class Event(val type: EventType) {
    enum class EventType {
        CLICK,
        DISMISS,
        ERROR,
        FAIL,
        IMPRESSION,
        METRIC,
        NATIVE_ICON_LOADED,
        NATIVE_MAIN_IMAGE_LOADED,
        REWARD,
        TRACK
    }

    enum class ClickType {
        BROWSER,
        PLAY_STORE
    }
}
