package app.ads

import protocol.Api

/**
 * Convert message to an SDK Error with this reason.
 */
internal fun withMessage(reason: Api.SdkErrorMessage.Reason, message: String) = SdkError.SDKError(reason, message)

/**
 * Converts to an SDK Error with this reason and a message containing the throwable's class name and its own message
 * or no message if not provided.
 */
internal fun withThrowable(reason: Api.SdkErrorMessage.Reason, message: String, throwable: Throwable) = SdkError.SDKError(
    reason, "$message: ${throwable.javaClass.canonicalName}: ${throwable.message ?: "no message"}"
)
