/*
 * Receives JSON command messages from ad web content through a JavaScript interface and hands them
 * to a Listener on the main thread. postMessage logs the raw text and posts it to a main-looper
 * handler. handleCommand then parses it and calls the listener method that matches the command
 * field.
 */
package ads.internal

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.ads.AdSdk
import app.ads.SdkError
import app.ads.withMessage
import app.ads.withThrowable
import org.json.JSONException
import org.json.JSONObject
import protocol.Api

class MraidBridge(private val listener: Listener) {
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Missing or mistyped keys, and JSONException thrown by trackWrapperEvent, are reported as a
   * JSON error. Unknown commands are reported as unrecognized.
   */
  private fun handleCommand(message: String) {
    try {
      val json = JSONObject(message)
      when (val command = json.getString("command")) {
        "open" -> listener.open(json.getString("url"))
        "liftoffTrackOpen" -> listener.openTracked(json.getString("url"))
        "close" -> listener.close()
        "setOrientationProperties" -> {
          val allowOrientationChange = json.getBoolean("allowOrientationChange")
          // Any other forceOrientation value is passed to the listener as null.
          val orientation = when (json.getString("forceOrientation")) {
            "portrait" -> Orientation.PORTRAIT
            "landscape" -> Orientation.LANDSCAPE
            "none" -> Orientation.NONE
            else -> null
          }
          listener.setOrientation(allowOrientationChange, orientation)
        }
        "liftoffTrackWrapperEvent" -> listener.trackWrapperEvent(json)
        else -> listener.error(
          withMessage(
            Api.SdkErrorMessage.Reason.MRAID_COMMAND_NOT_RECOGNIZED,
            "Unknown command: $command"
          )
        )
      }
    } catch (e: JSONException) {
      listener.error(withThrowable(Api.SdkErrorMessage.Reason.MRAID_JSON_EXCEPTION, "Failed to parse JSON message", e))
    }
  }

  @JavascriptInterface
  fun postMessage(jsonMessage: String) {
    AdSdk.logDebug("MRAIDBridge", jsonMessage)
    // JavaScript interface calls arrive off the main thread; posting makes every listener callback
    // run on the main thread.
    handler.post(object : Runnable {
      override fun run() {
        handleCommand(jsonMessage)
      }
    })
  }

  interface Listener {
    @Throws(JSONException::class)
    fun trackWrapperEvent(params: JSONObject)
    fun open(url: String)
    fun openTracked(url: String)
    fun close()
    fun setOrientation(allowChange: Boolean?, orientation: Orientation?)
    fun error(error: SdkError)
  }
}
