package ads.interstitial

/**
 * An [Exception] that wraps another [Exception].
 */
internal class WrappedException(e: Exception) : Exception(e)
