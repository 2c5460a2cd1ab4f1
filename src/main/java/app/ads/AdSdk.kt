/*
 * Process-wide entry point of the SDK: initialize sets up device info, the HawkerClient used as
 * config and a BatchingLogger as store, and it ignores any later call. config and store stay null
 * until then, which AdLoader checks before requesting ads. encodeParams packs device parameters
 * with XorCipher.xorWithKey and Base64, and the log helpers filter messages against a level that
 * defaults to ERROR.
 */
package app.ads

import ads.internal.BannerSize
import ads.internal.BatchingLogger
import ads.internal.DeviceInfoProvider
import ads.interstitial.InterstitialController
import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import device.util.XorCipher
import io.liftoff.liftoffads.banners.BannerView

object AdSdk {

    /**
     * With the ERROR default, only logError prints until setLogLevel changes it.
     */
    private var logLevel = LogLevel.ERROR

    /**
     * Is the SDK initialized?
     */
    val isInitialized get() = initialized
    @Volatile private var initialized = false

    /**
     * The version of the SDK.
     */
    const val VERSION = "1.9.1"

    var apiKey: String? = null
        private set

    var config: HawkerClient? = null
        private set

    var store: BatchingLogger? = null
        private set

    /**
     * Initialize the SDK with the given [apiKey].
     */
    fun initialize(ctx: Context, apiKey: String) {
        // The first apiKey wins; a second call only logs and keeps the existing client and logger.
        if (this.apiKey != null) {
            logDebug("", "initializeSDK was already called")
            return
        }

        DeviceInfoProvider.start(ctx.applicationContext)

        this.apiKey = apiKey
        config = HawkerClient(apiKey, VERSION, appID = ctx.packageName)
        store = BatchingLogger(ctx.applicationContext)
        // Because initialized is @Volatile and written last, a thread that sees it true also sees
        // config and store set.
        initialized = true
    }

    internal fun encodeParams(ctx: Context): String? {
        if (apiKey == null) {
            logDebug("", "SDK has not been initialized")
            return null
        }

        val deviceInfo = DeviceInfoProvider(ctx).buildParams()
        // Base64.DEFAULT inserts line breaks every 76 output characters and ends with a newline.
        return Base64.encodeToString(XorCipher.xorWithKey(deviceInfo.toByteArray()), Base64.DEFAULT)
    }

    internal fun logInfo(tag: String, msg: String) {
        // A message prints when the current level is at least its own: at INFO (2) info and error
        // messages print, but debug (3) does not.
        if (logLevel.level < LogLevel.INFO.level) {
            return
        }

        Log.i("AdSdk/$tag", msg)
    }

    internal fun logDebug(tag: String, msg: String) {
        if (logLevel.level < LogLevel.DEBUG.level) {
            return
        }

        Log.d("AdSdk/$tag", msg)
    }

    internal fun logError(tag: String, msg: String) {
        if (logLevel.level < LogLevel.ERROR.level) {
            return
        }

        Log.e("AdSdk/$tag", msg)
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    /**
     * Create an interstitial controller for the given [adUnitID].
     */
    fun createInterstitial(
        activity: Activity,
        adUnitID: String,
        listener: InterstitialController.Listener
    ): InterstitialController {
        return InterstitialController(activity, adUnitID, listener)
    }

    /**
     * Create a banner view for the given [adUnitID] and [size].
     */
    fun createBannerView(
        activity: Activity,
        adUnitID: String,
        size: BannerSize,
        listener: BannerView.Listener
    ): BannerView {
        return BannerView(activity, adUnitID, size, listener)
    }

    /**
     * NONE (0) is below every message level, so nothing prints.
     */
    enum class LogLevel(val level: Int) {
        NONE(0),
        ERROR(1),
        INFO(2),
        DEBUG(3)
    }
}
