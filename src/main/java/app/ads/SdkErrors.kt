package app.ads

import protocol.Api

/**
 * Convert message to an SDK Error with this reason.
 */
internal fun Api.SdkErrorMessage.Reason.withMessage(message: String) = SdkError.SDKError(this, message)

/**
 * Converts to an SDK Error with this reason and a message containing the throwable's class name and its own message
 * or no message if not provided.
 */
internal fun Api.SdkErrorMessage.Reason.withThrowable(message: String, throwable: Throwable) = SdkError.SDKError(
    this, "$message: ${throwable.javaClass.canonicalName}: ${throwable.message ?: "no message"}"
)
