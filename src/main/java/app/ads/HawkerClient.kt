/*
 * Sends protobuf requests to Twirp-style endpoints on the ad server. The three public calls all go
 * through sendAsync, which runs doRequest on a background pool and posts the Result to the main
 * thread. doRequest POSTs the serialized message after passing it through XorCipher.xorWithKey,
 * and passes the response bytes through it again before parsing. Failures surface as
 * SdkError.TwirpError.
 */
package app.ads

import android.os.Handler
import android.os.Looper
import device.util.XorCipher
import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import protocol.Api
import protocol.Types
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class HawkerClient(
    private val apiKey: String,
    private val sdkVersion: String,
    private val appID: String
) {

    /**
     * Bound to the main looper, so every callback passed to the public methods runs on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The LinkedBlockingQueue is unbounded, so the pool keeps to its single core thread and queues
     * extra work. Requests therefore run one at a time in submission order.
     */
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        1,
        10,
        1,
        TimeUnit.MINUTES,
        LinkedBlockingQueue(),
        HawkerThreadFactory()
    )

    private fun <T : MessageLite> doRequest(
        endpoint: String,
        msg: MessageLite,
        parser: Parser<out T>
    ): T {
        // Any Exception escaping this block is rethrown as a TwirpError with reason REQUEST_FAILED
        // and the exception's text.
        try {
            // The base comes from the system property app.ads.server, with a built-in default. For
            // example, endpoint RequestAds becomes base plus /twirp/hawker.Hawker/RequestAds.
            val url = URL(System.getProperty("app.ads.server", "https://api.adserver.example") + "/twirp/hawker.Hawker/$endpoint")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                doInput = true
                doOutput = true
                requestMethod = "POST"
                // 30 × 1000 gives 30,000 ms, applied to connecting and to each read.
                connectTimeout = 30 * 1000
                readTimeout = 30 * 1000
                setRequestProperty("Accept", "application/protobuf")
                setRequestProperty("Content-Type", "application/protobuf")
                setRequestProperty("LO-Content-Encoding", "1")
                setRequestProperty("LO-SDK-Version", sdkVersion)
                setRequestProperty("LO-API-Key", apiKey)
                setRequestProperty("LO-App-ID", appID)
                setRequestProperty("LO-Platform", "android")
            }
            try {
                conn.connect()
                // The flush pushes the buffered body into the connection before responseCode is
                // read, since reading the code completes the request.
                BufferedOutputStream(conn.outputStream).run {
                    write(XorCipher.xorWithKey(msg.toByteArray()))
                    flush()
                }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    var message = "Received ${conn.responseCode} HTTP response"
                    // errorStream may be null. When it is present, its bytes go through the cipher
                    // and are appended as text, giving for example "Received 500 HTTP response:
                    // …".
                    if (conn.errorStream != null) {
                        val errorBytes = XorCipher
                            .xorWithKey(conn.errorStream.readBytes())
                        message += ": ${String(errorBytes)}"
                    }
                    throw SdkError.TwirpError(
                        endpoint,
                        Api.TwirpErrorMessage.Reason.RESPONSE_NON_200_STATUS_CODE,
                        message
                    )
                }
                val body = XorCipher.xorWithKey(conn.inputStream.readBytes())
                val response: T
                // Bytes that the parser rejects become a TwirpError with reason
                // RESPONSE_DESERIALIZATION_FAILED.
                try {
                    response = parser.parseFrom(body)
                } catch (e: Exception) {
                    throw SdkError.TwirpError(
                        endpoint,
                        Api.TwirpErrorMessage.Reason.RESPONSE_DESERIALIZATION_FAILED,
                        e.toString()
                    )
                }
                return response
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            throw SdkError.TwirpError(
                endpoint,
                Api.TwirpErrorMessage.Reason.REQUEST_FAILED,
                e.toString()
            )
        }
    }

    private fun <T : MessageLite> sendAsync(
        endpoint: String,
        request: MessageLite,
        responseParser: Parser<out T>,
        callback: (Result<T>) -> Unit
    ) {
        executor.execute {
            // runCatching captures any throwable, so the callback always receives a Result and no
            // exception escapes the worker thread.
            val result = runCatching { doRequest(endpoint, request, responseParser) }
            handler.post {
                callback(result)
            }
        }
    }

    fun reportError(
        request: Api.ErrorRequest,
        callback: (Result<Types.Empty>) -> Unit
    ) {
        sendAsync(
            "ReportError",
            request,
            Types.Empty.parser(),
            callback
        )
    }

    fun reportMetric(
        request: Api.MetricBatch,
        callback: (Result<Types.Empty>) -> Unit
    ) {
        sendAsync(
            "ReportMetric",
            request,
            Types.Empty.parser(),
            callback
        )
    }

    /**
     * The only call whose response has a payload; reportError and reportMetric expect Types.Empty.
     */
    fun requestAds(
        request: Api.AdRequest,
        callback: (Result<Api.AdResponseBatch>) -> Unit
    ) {
        sendAsync(
            "RequestAds",
            request,
            Api.AdResponseBatch.parser(),
            callback
        )
    }

    private class HawkerThreadFactory : ThreadFactory {

        /**
         * Worker threads are created in the HawkerClient thread group with default names.
         */
        private val group = ThreadGroup("HawkerClient")

        override fun newThread(r: Runnable?): Thread {
            return Thread(group, r)
        }
    }
}
