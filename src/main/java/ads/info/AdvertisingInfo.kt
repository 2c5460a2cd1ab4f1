/*
 * Reads the advertising identifier and limit-tracking flag by reflection on AdvertisingIdClient
 * and wraps them in a value class whose equality covers both fields. fetch calls the static
 * getAdvertisingIdInfo and reads both values from its result; any exception is logged and yields
 * null.
 */
package ads.info

import android.content.Context
import app.ads.AdSdk
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AdvertisingInfo(val adId: String?, val limitAdTracking: Boolean) {
    override fun toString() =
        "AdvertisingInfo(ifa=$adId, limitAdTracking=$limitAdTracking)"

    override fun equals(other: Any?) = (this === other) ||
        (other is AdvertisingInfo &&
            adId == other.adId &&
            limitAdTracking == other.limitAdTracking)

    /**
     * A null adId hashes to 0, so (null, true) gives 1.
     */
    override fun hashCode() = adId.hashCode() * 31 + (if (limitAdTracking) 1 else 0)

    companion object {
        private fun readAdId(o: Any) =
            o.javaClass.getDeclaredMethod("getId").invoke(o) as String?
        private fun readLimitAdTracking(o: Any) =
            o.javaClass.getDeclaredMethod("isLimitAdTrackingEnabled").invoke(o) as? Boolean ?: false

        fun fetch(ctx: Context): AdvertisingInfo? =
            try {
                val m = AdvertisingIdClient::class.java
                    .getDeclaredMethod("getAdvertisingIdInfo", Context::class.java)

                // The receiver is null because the method is static; a null result throws here and
                // ends in the catch.
                val info = m.invoke(null, ctx)!!
                AdvertisingInfo(
                    adId = readAdId(info),
                    limitAdTracking = readLimitAdTracking(info)
                )
            } catch (e: Exception) {
                AdSdk.logError("AdvertisingInfo", "Error fetching advertising ID info: ${e.javaClass} ${e.message}")
                null
            }
    }
}
