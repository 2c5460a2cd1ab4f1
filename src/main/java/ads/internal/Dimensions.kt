/*
 * Pairs a width and a height as one immutable value.
 */
package ads.internal

data class Dimensions(val width: Int, val height: Int)
