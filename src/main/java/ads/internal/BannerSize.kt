package ads.internal

/**
 * Standard ad sizes
 */
enum class BannerSize(val width: Int, val height: Int) {
    /**
     * Phone optimized banner size
     */
    PHONE_BANNER(320, 50),

    /**
     * Phone optimized banner size with flex width
     */
    PHONE_BANNER_FLEX_WIDTH(0, 50),

    /**
     * Tablet optimized banner size
     */
    TABLET_BANNER(728, 90),

    /**
     * Tablet optimized banner size with flex width
     */
    TABLET_BANNER_FLEX_WIDTH(0, 90),

    /**
     * Medium rectangle ad size
     */
    MRECT(300, 250),

    /**
     * Medium rectangle ad size with flex width
     */
    MRECT_FLEX_WIDTH(0, 250),

    /**
     * Banner size with flex width and height
     */
    FLEX_ALL(0, 0)
}
