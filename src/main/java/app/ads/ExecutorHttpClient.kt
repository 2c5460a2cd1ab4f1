/*
 * Sends requests with HttpURLConnection's default method, reading only the status code and
 * message. Each request runs on the given executor, and its Result is handed to the completion
 * handler through the given Handler.
 */
package app.ads

import android.os.Handler
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

class ExecutorHttpClient(
    private val executor: Executor,
    private val handler: Handler
) : HttpClient {

    private fun requestUrl(url: URL): HttpClient.Response {
        AdSdk.logDebug("HTTPClient", "Requesting URL: $url")
        // A URL whose connection is not HTTP or HTTPS throws here, and runCatching in get turns
        // that into a failed Result.
        val conn = url.openConnection() as? HttpURLConnection
            ?: throw IllegalArgumentException(
                "URL protocol is not HTTP: $url"
            )
        try {
            conn.connect()
            return HttpClient.Response(
                conn.responseCode,
                conn.responseMessage
            )
        } finally {
            conn.disconnect()
        }
    }

    override fun get(
        url: URL,
        completionHandler: (Result<HttpClient.Response>) -> Unit
    ) {
        executor.execute {
            val result = runCatching { requestUrl(url) }
            handler.post {
                completionHandler(result)
            }
        }
    }
}
