/*
 * Parses URL strings and returns null for malformed or null input, after reporting an error event
 * with the caller's reason.
 */
package ads.internal

import app.ads.ErrorEvent
import app.ads.withMessage
import java.net.MalformedURLException
import java.net.URL
import protocol.Api

class UrlParser(private val errorHandler: (ErrorEvent) -> Unit) {
  fun parseUrl(urlString: String?, errorReason: Api.SdkErrorMessage.Reason): URL? {
    return try {
      URL(urlString)
    } catch (e: MalformedURLException) {
      // Null input is reported with the text "null".
      errorHandler.invoke(ErrorEvent(withMessage(errorReason, urlString ?: "null")))
      null
    }
  }
}
