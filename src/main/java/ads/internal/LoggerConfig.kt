package ads.internal

import protocol.Api
import java.util.concurrent.TimeUnit

/**
 * Global configuration for the logger instance
 */
internal object LoggerConfig {
    /**
     * The AgentQueue is created on first access, which happens when the first BatchingLogger is
     * constructed.
     */
    val agentQueue: AgentQueue by lazy { AgentQueue(5, 5, TimeUnit.SECONDS) }

    // "No fill" reasons are reasons that result in the adapter otherwise behaving normally but not
    // delivering any advertisement. These are not queued for reporting.
    val noFillReasons: Set<Api.SdkErrorMessage.Reason> = setOf(
        Api.SdkErrorMessage.Reason.AD_RESPONSE_NO_FILL
    )

    /**
     * Twirp errors with these reasons are dropped by BatchingLogger.logError instead of being
     * queued.
     */
    val retryableErrors: Set<Api.TwirpErrorMessage.Reason> = setOf(
        Api.TwirpErrorMessage.Reason.RESPONSE_NON_200_STATUS_CODE,
        Api.TwirpErrorMessage.Reason.REQUEST_FAILED,
    )
}
