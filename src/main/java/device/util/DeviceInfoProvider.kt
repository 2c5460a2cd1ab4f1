/*
 * Reads device facts: connection type, display size, tablet classification, density scaling and
 * language. getConnectionType prefers ethernet, then Wi-Fi, then maps a cellular radio subtype to
 * a generation through cellularGenerationOf, which logs unknown codes to the SDK store. The
 * display size and tablet checks share getDisplay, which picks the API-appropriate Display, and
 * both fall back to resource metrics when none is available.
 */
package device.util

import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import ads.internal.Dimensions
import app.ads.AdSdk
import app.ads.withMessage
import protocol.Api
import protocol.Dimensions.ConnectionType
import java.util.Locale
import kotlin.math.hypot

internal object DeviceInfoProvider {
    // TelephonyManager.NETWORK_TYPE_LTE_CA, hidden from the public SDK
    private const val NETWORK_TYPE_LTE_CA = 19

    fun getConnectionType(context: Context): ConnectionType {
        val connMgr = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            var hasWifi = false
            var networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN
            // Each network is scanned: ethernet on any network returns at once, Wi-Fi is only
            // noted so ethernet can still win, and the subtype of the first connected cellular
            // network is kept.
            for (network in connMgr.allNetworks) {
                val connectionCaps = connMgr.getNetworkCapabilities(network) ?: continue
                if (connectionCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    return ConnectionType.ETHERNET
                if (connectionCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    hasWifi = true
                if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                    connectionCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    val netInfo = connMgr.getNetworkInfo(network)
                    if (netInfo != null && netInfo.isConnected) {
                        networkType = netInfo.subtype
                    }
                }
            }

            // Wi-Fi beats cellular even when a cellular subtype was found.
            if (hasWifi) {
                return ConnectionType.WIFI
            }

            // From N, with READ_PHONE_STATE granted, the telephony data network type replaces the
            // scanned subtype, even when no cellular network was seen.
            if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.N)) {
                val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (DeviceCapabilities.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                    networkType = telMgr.dataNetworkType
                }
            }

            // A still-unknown type, for example when there is no cellular network, maps to
            // UNKNOWN_CONNECTION_TYPE without logging.
            return cellularGenerationOf(networkType)
        }

        // Older releases only inspect the active network; none, or one that is not connected,
        // gives UNKNOWN_CONNECTION_TYPE.
        val netInfo = connMgr.activeNetworkInfo
        if (netInfo == null || !netInfo.isConnected) {
            return ConnectionType.UNKNOWN_CONNECTION_TYPE
        }

        return when (netInfo.type) {
            ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
            ConnectivityManager.TYPE_ETHERNET -> ConnectionType.ETHERNET
            ConnectivityManager.TYPE_MOBILE -> cellularGenerationOf(netInfo.subtype)
            else -> ConnectionType.UNKNOWN_CONNECTION_TYPE
        }
    }

    fun getDisplaySize(context: Context): Dimensions {
        val display: Display? = getDisplay(context)

        if (display != null) {
            val point = Point()
            // getRealSize reports the full display size without subtracting system decorations.
            display.getRealSize(point)
            return Dimensions(width = point.x, height = point.y)
        } else {
            val displayMetrics = context.resources.displayMetrics
            return Dimensions(width = displayMetrics.widthPixels, height = displayMetrics.heightPixels)
        }
    }

    fun isTablet(context: Context): Boolean {
        val display: Display? = getDisplay(context)
        // Metrics come from the display when one is available, otherwise from resources; xdpi and
        // ydpi give physical pixels per inch on each axis.
        val displayMetrics: DisplayMetrics = if (display != null) {
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            metrics
        } else {
            context.resources.displayMetrics
        }

        // Horizontal & vertical size in inches
        val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi

        // Physical screen size in inches
        val diagonal = hypot(widthInches.toDouble(), heightInches.toDouble())
        // 1080x1920 px at 400 dpi on both axes gives 2.7 by 4.8 in, a diagonal of about 5.5, so
        // false.
        return diagonal >= 7.0
    }

    /**
     * Truncates toward zero: 10 dp at density 2.75 gives 27 px.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (context.resources.displayMetrics.density * dp).toInt()

    fun getLanguageCode(context: Context): String {
        // Language of the first configured locale, falling back to the default locale
        val locale = if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.N))
            context.resources.configuration.locales.let {
                if (it.size() > 0) it.get(0) else null
            }
        else
            context.resources.configuration.locale

        // A missing locale or a blank language becomes empty and falls back to the default
        // locale's language.
        var languageCode = locale?.language?.trim()?:""
        if (languageCode.isEmpty()) {
            languageCode = Locale.getDefault().language.trim()
        }

        return languageCode
    }

    /** Get the correct Display class properly for the specific SDK */
    fun getDisplay(context: Context): Display? =
        if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.R))
            /**
             * From R, Context.display throws for contexts not associated with a display, such as
             * the application context; that case returns null so callers fall back to resource
             * metrics.
             */
            try { context.display } catch (e: UnsupportedOperationException) { null }
        else
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay


    /**
     * Known codes are matched first, and codes whose constants only exist on newer releases are
     * checked behind version guards; any unmatched code is logged before UNKNOWN_CONNECTION_TYPE
     * is returned.
     */
    private fun cellularGenerationOf(type: Int): ConnectionType {
        when (type) {
            -1, TelephonyManager.NETWORK_TYPE_UNKNOWN -> return ConnectionType.UNKNOWN_CONNECTION_TYPE

            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> return ConnectionType.CELLULAR_2G

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EHRPD -> return ConnectionType.CELLULAR_3G

            // HSPAP is grouped with 4G here.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            NETWORK_TYPE_LTE_CA -> return ConnectionType.CELLULAR_4G
        }

        if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.N_MR1)) {
            when (type) {
                TelephonyManager.NETWORK_TYPE_GSM -> return ConnectionType.CELLULAR_2G
                TelephonyManager.NETWORK_TYPE_TD_SCDMA -> return ConnectionType.CELLULAR_3G
                TelephonyManager.NETWORK_TYPE_IWLAN -> return ConnectionType.CELLULAR_4G
            }
        }
        if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.Q) && type == TelephonyManager.NETWORK_TYPE_NR) {
            return ConnectionType.CELLULAR_5G
        }
        // store is nullable; when it is unset, the unknown code goes unlogged.
        AdSdk.store?.logError(
            withMessage(Api.SdkErrorMessage.Reason.UNKNOWN_RADIO_ACCESS_TECHNOLOGY, "Unknown network type: $type")
        )
        return ConnectionType.UNKNOWN_CONNECTION_TYPE
    }
}
