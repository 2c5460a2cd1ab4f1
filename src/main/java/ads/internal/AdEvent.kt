package ads.internal

/**
 * This class provides an enum with ordered values corresponding to ad lifecycle events.
 */
internal enum class AdEvent(val code: Int) {
    /**
     * Codes must stay consecutive, because AdTimingLogger accepts only the code one above the
     * current event.
     */
    UNKNOWN(0),
    REQUEST(1),
    RESPONSE(2),
    SHOW(3),
    DISPLAY(4),
    CLICK(5),
}
