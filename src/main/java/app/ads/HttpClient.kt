/*
 * Status-only HTTP interface plus a shared default client.
 */
package app.ads

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.concurrent.Executors

interface HttpClient {
    class Response(val code: Int, val message: String)

    fun get(
        url: URL,
        completionHandler: (Result<Response>) -> Unit = {}
    )

    companion object {
        // Built on first use. One worker thread runs requests in order, and completions run on the
        // main thread.
        val client: HttpClient by lazy {
            ExecutorHttpClient(
                Executors.newSingleThreadExecutor(),
                Handler(Looper.getMainLooper())
            )
        }
    }
}
