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
import app.ads.AdsSdk
import app.ads.TaskExecutor
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import device.util.DeviceCapabilities
import device.util.VersionChecker
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import ads.info.AdvertisingInfo
import ads.info.SdkConfig
import protocol.Api
import protocol.Dimensions.Size
import protocol.Dimensions.Type
import protocol.Privacy

/**
 * Builds the ad request from device, network, battery, audio and app details. The advertising info
 * and free storage come from values cached by Initializer.start.
 */
class DeviceInfoProvider(private val context: Context) {
  private val packageName = context.packageName
  /**
   * Read once per instance. It stays null until a background refresh has stored a value.
   */
  private val advertisingInfo: AdvertisingInfo? = sharedAdvertisingInfo

  @SuppressLint("QueryPermissionsNeeded")
  private fun canOpenUrl(packageName: String, url: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setPackage(packageName)
      data = Uri.parse(url)
    }
    // True only if an activity in the given package resolves the URL.
    return intent.resolveActivity(context.packageManager) != null
  }

  // 1 when the Play Store app can handle a store link, else 0
  private val playStoreFlag: Int
    get() = if (canOpenUrl("com.android.vending", "https://play.google.com/store/apps/details?id=dummy")) 1 else 0

  fun buildParams(): Api.Request {
    val type: Type
    val sizes: Array<Size>
    val di = DeviceCapabilities
    // Each device type lists one size in both orientations.
    if (di.isTablet(context)) {
      type = Type.TABLET
      sizes = arrayOf(Size.L768x1024, Size.L1024x768)
    } else {
      type = Type.PHONE
      sizes = arrayOf(Size.L320x480, Size.L480x320)
    }

    val deviceBuilder = Api.Request.Device.H1()
      .H0(type)
      .O0(Locale.getDefault().toString())
      .M0(di.getLanguageCode(context))
      .V0(TimeZone.getDefault().id)
      .P0(Build.MANUFACTURER)
      .R0(Build.MODEL)
      .S0("android")
      .T0(Build.VERSION.RELEASE)
      .C0(Api.Request.Device.Connection.n0().x0(playStoreFlag).z0(isPlayServicesAvailable()))
      .n0(sizes.asList())
      .F0(di.getConnectionType(context))

    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // If the service is absent or the operator is null, the field stays unset.
    telephonyManager?.networkOperator?.let { deviceBuilder.Q0(it) }

    advertisingInfo?.let {
      deviceBuilder
        .L0(it.getAdId())
        .N0(it.getLimitAdTracking())
    }

    val displaySize = di.getDisplaySize(context)
    deviceBuilder.X0(displaySize.width).K0(displaySize.height)

    getBatteryInfo()?.let { deviceBuilder.E0(it) }

    getAudioInfo()?.let { deviceBuilder.D0(it) }

    // Null until the first refresh finishes, so early requests may omit it.
    sharedFreeStorage?.let { deviceBuilder.U0(it) }

    val bundle = Api.Request.Bundle.l0()
      .y0(SdkConfig.b())

    val placementBuilder = Api.Request.Placement.q0()
      .B0(SdkConfig.d())

    if (SdkConfig.a()) {
      placementBuilder
        .z0(Privacy.Builder.l0().z0(SdkConfig.c()))
    }

    val request = Api.Request.Q0()
      .H0("1.9.1")
      .B0(AdsSdk.apiKey)
      .D0(packageName)
      .E0(deviceBuilder)
      .G0(bundle)
      .J0(placementBuilder).apply {
        try {
          // A missing package or a null versionName leaves the version unset rather than failing
          // the request.
          context.packageManager.getPackageInfo(context.packageName, 0).versionName?.let { C0(it) }
        } catch (ignored: Exception) {
        }
      }.build()

    return request
  }

  private fun getAudioInfo(): Api.Request.Device.Audio? {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
    val audioBuilder = Api.Request.Device.Audio.n0()
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    // Volume as a fraction of the music stream maximum. For example, 7 of 15 gives about 0.47. A
    // zero maximum gives 0 to avoid dividing by zero.
    audioBuilder.A0(if (maxVolume > 0) currentVolume.toFloat() / maxVolume.toFloat() else 0f)
    // True when the music stream volume is zero.
    audioBuilder.y0(currentVolume <= 0)
    return audioBuilder.build()
  }

  private fun getBatteryInfo(): Api.Request.Device.Battery? {
    // A null receiver returns the last sticky battery broadcast without registering anything. Null
    // means no broadcast is available.
    val intent: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { context.registerReceiver(null, it) }
    return intent?.let {
      val batteryInfo = Api.Request.Device.Battery.q0()

      val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

      // Set only when both extras are positive. For example, 45 of 100 gives 0.45. A level of 0
      // leaves the value unset.
      if (level > 0 && scale > 0) {
        batteryInfo.z0(level.toFloat() / scale.toFloat())
      }

      val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
      batteryInfo.A0(
        when {
          status == BatteryManager.BATTERY_STATUS_CHARGING -> Api.Request.Device.Battery.State.CHARGING
          // Plugged in but not charging is also reported as UNPLUGGED.
          status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ->
            Api.Request.Device.Battery.State.UNPLUGGED
          status == BatteryManager.BATTERY_STATUS_FULL -> Api.Request.Device.Battery.State.FULL
          else -> Api.Request.Device.Battery.State.UNKNOWN_BATTERY_STATE
        }
      )
      // isPowerSaveMode exists only from API 21.
      if (VersionChecker.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
        context.getSystemService(Context.POWER_SERVICE)
          .let { it as? PowerManager }
          ?.let {
            batteryInfo.y0(it.isPowerSaveMode)
          }
      }
      batteryInfo.build()
    }
  }

  private fun isPlayServicesAvailable() = try {
    // If the Play services classes are absent, a NoClassDefFoundError is thrown and counted as
    // unavailable.
    GoogleApiAvailabilityLight.getInstance()?.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
  } catch (e: NoClassDefFoundError) {
    AdsSdk.logInfo("RequestMetadata", "Play services not available")
    false
  }

  companion object Initializer {
    @Volatile
    private var sharedAdvertisingInfo: AdvertisingInfo? = null

    @Volatile
    private var sharedFreeStorage: Long? = null

    fun start(appContext: Context) {
      val taskExecutor = TaskExecutor.instance
      taskExecutor.schedule(0, 1, TimeUnit.MINUTES, object : Runnable {
        override fun run() {
          sharedAdvertisingInfo = AdvertisingInfo.fetch(appContext)
          sharedFreeStorage = StorageInfo.getFreeStorageBytes()
        }
      })
    }
  }
}
