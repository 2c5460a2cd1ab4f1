/*
 * Assembles an ad request message describing the device, app, placement and privacy state. Each
 * buildParams call reads live values such as display size, volume, battery, carrier and
 * connection. It merges these with advertising info and free storage, which the companion's start
 * refreshes in the background. Each instance copies the advertising info that is current when it
 * is constructed, so start has to finish a fetch first for the advertising id to appear. Free
 * storage is read at build time instead. Optional fields stay unset when their source is
 * unavailable.
 */
package ads.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import app.ads.AdSdk
import app.ads.TaskExecutor
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import device.util.DeviceCapabilities
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import ads.info.AdvertisingInfo
import ads.info.SdkConfig
import protocol.Api
import protocol.Dimensions.Size
import protocol.Dimensions.Type
import protocol.Privacy

class DeviceInfoProvider(private val context: Context) {
  private val packageName = context.packageName
  /**
   * Snapshot taken at construction, so later refreshes by start are not seen by this instance.
   */
  private val advertisingInfo: AdvertisingInfo? = sharedAdvertisingInfo

  @SuppressLint("QueryPermissionsNeeded")
  private fun canOpenUrl(packageName: String, url: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setPackage(packageName)
      data = Uri.parse(url)
    }
    return intent.resolveActivity(context.packageManager) != null
  }

  // 1 when the Play Store app can handle a store link, else 0
  private val playStoreFlag: Int
    get() = if (canOpenUrl("com.android.vending", "https://play.google.com/store/apps/details?id=dummy")) 1 else 0

  /**
   * Builds a new request on every call. Tablets report the tablet type with 768x1024 sizes in both
   * orientations. All other devices report the phone type with 320x480 sizes.
   */
  fun buildParams(): Api.Request {
    val type: Type
    val sizes: Array<Size>
    val di = device.util.DeviceInfoProvider
    if (di.isTablet(context)) {
      type = Type.TABLET
      sizes = arrayOf(Size.L768x1024, Size.L1024x768)
    } else {
      type = Type.PHONE
      sizes = arrayOf(Size.L320x480, Size.L480x320)
    }

    val deviceBuilder = Api.Request.Device.newBuilder()
      .setType(type)
      .setLocale(Locale.getDefault().toString())
      .setLanguage(di.getLanguageCode(context))
      .setTimeZone(TimeZone.getDefault().id)
      .setMake(Build.MANUFACTURER)
      .setModel(Build.MODEL)
      .setOs("android")
      .setOsVersion(Build.VERSION.RELEASE)
      .setConnection(Api.Request.Device.Connection.newBuilder().setPlayStore(playStoreFlag).setPlayServices(isPlayServicesAvailable()))
      .addAllSupportedSizes(sizes.asList())
      .setConnectionType(di.getConnectionType(context))

    // The carrier is set only when a telephony service exists and networkOperator is non-null.
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    telephonyManager?.networkOperator?.let { deviceBuilder.setCarrier(it) }

    // Without advertising info, ifa and limit-ad-tracking stay unset.
    advertisingInfo?.let {
      deviceBuilder
        .setIfa(it.adId)
        .setLimitAdTracking(it.limitAdTracking)
    }

    val displaySize = di.getDisplaySize(context)
    deviceBuilder.setScreenWidth(displaySize.width).setScreenHeight(displaySize.height)

    getBatteryInfo()?.let { deviceBuilder.setBattery(it) }

    getAudioInfo()?.let { deviceBuilder.setAudio(it) }

    // Stays null until the first background refresh has completed.
    sharedFreeStorage?.let { deviceBuilder.setFreeStorage(it) }

    val bundle = Api.Request.Bundle.newBuilder()
      .setStoreUrl(SdkConfig.storeUrl)

    val placementBuilder = Api.Request.Placement.newBuilder()
      .setTestMode(SdkConfig.testMode)

    // Consent is attached only when GDPR applies; otherwise privacy stays unset.
    if (SdkConfig.gdprApplies) {
      placementBuilder
        .setPrivacy(Privacy.Consent.newBuilder().setGdprConsent(SdkConfig.gdprConsent))
    }

    val request = Api.Request.newBuilder()
      .setSdkVersion(AdSdk.VERSION)
      .setApiKey(AdSdk.apiKey)
      .setAppId(packageName)
      .setDevice(deviceBuilder)
      .setBundle(bundle)
      .setPlacement(placementBuilder).apply {
        // If the version lookup throws, appVersion stays unset and the request is still built.
        try {
          context.packageManager.getPackageInfo(context.packageName, 0).versionName?.let { setAppVersion(it) }
        } catch (ignored: Exception) {
        }
      }.build()

    return request
  }

  /**
   * Volume is the music stream's share of its maximum: 5 of 15 gives about 0.33. A maximum of 0
   * yields 0 instead of a division by zero. Muted is true when the current volume is 0 or less.
   */
  private fun getAudioInfo(): Api.Request.Device.Audio? {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
    val audioBuilder = Api.Request.Device.Audio.newBuilder()
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    audioBuilder.setVolume(if (maxVolume > 0) currentVolume.toFloat() / maxVolume.toFloat() else 0f)
    audioBuilder.setMuted(currentVolume <= 0)
    return audioBuilder.build()
  }

  private fun getBatteryInfo(): Api.Request.Device.Battery? {
    // Registering a null receiver for the sticky battery broadcast returns the last such intent
    // without subscribing. A null result means no battery data is sent.
    val intent: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { context.registerReceiver(null, it) }
    return intent?.let {
      val batteryInfo = Api.Request.Device.Battery.newBuilder()

      val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

      // Level is level divided by scale, so 45 of 100 gives 0.45. A reading of 0, or missing
      // extras that default to -1, leave it unset.
      if (level > 0 && scale > 0) {
        batteryInfo.setLevel(level.toFloat() / scale.toFloat())
      }

      val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
      batteryInfo.setState(
        when {
          status == BatteryManager.BATTERY_STATUS_CHARGING -> Api.Request.Device.Battery.State.CHARGING
          // Both discharging and not-charging are reported as UNPLUGGED.
          status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ->
            Api.Request.Device.Battery.State.UNPLUGGED
          status == BatteryManager.BATTERY_STATUS_FULL -> Api.Request.Device.Battery.State.FULL
          else -> Api.Request.Device.Battery.State.UNKNOWN_BATTERY_STATE
        }
      )
      // Power-save mode is read only on Lollipop and later, where isPowerSaveMode exists.
      if (DeviceCapabilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
        context.getSystemService(Context.POWER_SERVICE)
          .let { it as? PowerManager }
          ?.let {
            batteryInfo.setLowPowerMode(it.isPowerSaveMode)
          }
      }
      batteryInfo.build()
    }
  }

  /**
   * True only when the availability check returns SUCCESS. If the Play services classes are
   * missing at runtime, it logs and returns false.
   */
  private fun isPlayServicesAvailable() = try {
    GoogleApiAvailabilityLight.getInstance()?.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
  } catch (e: NoClassDefFoundError) {
    AdSdk.logInfo("RequestMetadata", "Play services not available")
    false
  }

  companion object Initializer {
    @Volatile
    private var sharedAdvertisingInfo: AdvertisingInfo? = null

    @Volatile
    private var sharedFreeStorage: Long? = null

    /**
     * Schedules the advertising info and free storage refresh through TaskExecutor. Each run
     * replaces both shared values, so readers see the latest completed fetch.
     */
    fun start(appContext: Context) {
      TaskExecutor.schedule(0, 1, TimeUnit.MINUTES, object : Runnable {
        override fun run() {
          sharedAdvertisingInfo = AdvertisingInfo.fetch(appContext)
          sharedFreeStorage = StorageInfo.getFreeStorageBytes()
        }
      })
    }
  }
}
