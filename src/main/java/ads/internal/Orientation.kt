/*
 * Forced orientation values parsed from orientation properties commands.
 */
package ads.internal

enum class Orientation {
    NONE,
    LANDSCAPE,
    PORTRAIT
}
