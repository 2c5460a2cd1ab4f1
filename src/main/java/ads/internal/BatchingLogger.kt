/*
 * Collects SDK errors and metrics in two blocking queues and sends each queue as one batch through
 * the reporter in AdSdk.config. The instance adds itself to the shared agent queue in LoggerConfig
 * when it is built. Each update() flushes errors, then metrics. A batch carries the ad unit ID,
 * fresh device params and, once setAdInfo has been called, the ad response. A failed send puts the
 * drained items back for a later update(). close() only raises a flag, and isDone() turns true
 * once that flag is set and both queues are empty.
 */
package ads.internal

import android.content.Context
import app.ads.AdSdk
import app.ads.SdkError
import protocol.Api
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class BatchingLogger(private val appContext: Context, private val adUnitID: String = "") : Agent {
    private val errorQueue: BlockingQueue<Api.Error> = LinkedBlockingQueue()
    private val metricQueue: BlockingQueue<Api.SDKMetric> = LinkedBlockingQueue()
    private var adInfo: Api.AdResponse? = null

    @Volatile
    private var closed: Boolean = false

    private val deviceInfo = DeviceInfoProvider(appContext)

    init {
        // Property initializers and init blocks run in declaration order, so the queues and
        // deviceInfo above already exist when the instance is handed to the shared agent queue.
        LoggerConfig.agentQueue.addAgent(this)
    }

    private fun flushErrors() {
        // With an empty queue or no AdSdk.config, nothing is sent and queued reports wait for a
        // later update().
        if (errorQueue.size == 0) return
        val client = AdSdk.config ?: return

        AdSdk.logDebug("Logger", "Sending ${errorQueue.size} errors")
        val toSend = mutableListOf<Api.Error>()
        // drainTo moves everything queued so far into the local list. Errors put by other threads
        // after this call wait for the next flush.
        errorQueue.drainTo(toSend)

        val wrapper = Api.ErrorRequest.newBuilder()
            .setAdUnitId(adUnitID)
            .setDeviceParams(deviceInfo.buildParams())
            .addAllErrors(toSend)
            .also { b -> adInfo?.let {
                b.setAdInfo(it)
            } }
            .build()

        // The callback receives a Result. On failure the whole batch is appended back to the
        // queue, behind any errors queued in the meantime, so a retry can reorder them.
        client.reportError(wrapper) {
            if (it.exceptionOrNull() != null) {
                AdSdk.logError("Logger", "Failed to send errors")
                errorQueue.addAll(toSend)
            }
        }
    }

    private fun flushMetrics() {
        if (metricQueue.size == 0) return
        val client = AdSdk.config ?: return

        AdSdk.logDebug("Logger", "Sending ${metricQueue.size} metrics")
        val toSend = mutableListOf<Api.SDKMetric>()
        // The same drain-send-requeue pattern as flushErrors, applied to metrics with
        // reportMetric.
        metricQueue.drainTo(toSend)

        val wrapper = Api.MetricBatch.newBuilder()
            .setAdUnitId(adUnitID)
            .setDeviceParams(deviceInfo.buildParams())
            .addAllMetrics(toSend)
            .also { b -> adInfo?.let {
                b.setAdInfo(it)
            } }
            .build()

        client.reportMetric(wrapper) {
            if (it.exceptionOrNull() != null) {
                AdSdk.logError("Logger", "Failed to send metrics")
                metricQueue.addAll(toSend)
            }
        }
    }

    override fun update() {
        flushErrors()
        flushMetrics()
    }

    override fun isDone(): Boolean {
        // A batch that has been drained but not yet answered no longer counts as queued.
        return (closed && errorQueue.isEmpty() && metricQueue.isEmpty())
    }

    fun close() {
        closed = true
    }

    fun logError(err: SdkError) {
        if (err is SdkError.SDKError) {
            // The placeholder only affects the log line. The queued proto is built from err
            // itself.
            val msg = if (err.message == "") "<no message>" else err.message
            AdSdk.logError("Logger", "Error ${err.reason.name}, $msg")
            // No-fill reasons are logged but never queued, because the ad otherwise behaved
            // normally.
            if (LoggerConfig.noFillReasons.contains(err.reason)) {
                return
            }
        } else if (err is SdkError.TwirpError &&
                   LoggerConfig.retryableErrors.contains(err.reason)) {
            return
        }
        errorQueue.put(SdkError.toProto(err))
    }

    fun logMetric(metric: Api.SDKMetric) {
        // valueCase tells which oneof value is set. A metric with neither value logs "<no value>"
        // but is still queued.
        val valueStr = when (metric.valueCase) {
            Api.SDKMetric.ValueCase.VALUE_INT64 -> metric.valueInt64.toString()
            Api.SDKMetric.ValueCase.VALUE_DOUBLE -> metric.valueDouble.toString()
            else -> "<no value>"
        }
        AdSdk.logDebug("Logger", "Metric ${metric.type.name}, $valueStr")
        metricQueue.put(metric)
    }

    /**
     * Every batch built after this call carries this ad response.
     */
    fun setAdInfo(adInfo: Api.AdResponse) {
        this.adInfo = adInfo
    }
}
