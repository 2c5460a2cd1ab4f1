/*
 * Defines the two error kinds the SDK passes to callbacks as Throwables inside a Result: a remote
 * call failure with method, reason and message, and an internal failure with a reason and message.
 * ErrorConverter.toProto maps each kind onto the matching field of an Api.Error; because the class
 * is sealed, its when covers both subclasses without an else branch.
 */
package app.ads

import protocol.Api

sealed class SdkError : Throwable() {

    /**
     * A Twirp error occurred obtaining ads.
     */
    data class TwirpError(
        val method: String,
        val reason: Api.TwirpErrorMessage.Reason,
        override val message: String?
    ) : SdkError()

    /**
     * An internal SDK error originated with a reason and message.
     */
    data class SDKError(
        val reason: Api.SdkErrorMessage.Reason,
        override val message: String
    ) : SdkError()

    companion object ErrorConverter {
        fun toProto(error: SdkError): Api.Error = when (error) {
            is TwirpError -> Api.Error.newBuilder().run {
                setTwirpError(
                    Api.TwirpErrorMessage.newBuilder().run {
                        setMethod(error.method)
                        setReason(error.reason)
                        setMessage(error.message)
                    }
                )
            }.build()
            is SDKError -> Api.Error.newBuilder().run {
                setSdkError(
                    Api.SdkErrorMessage.newBuilder().run {
                        setReason(error.reason)
                        setMessage(error.message)
                    }
                )
            }.build()
        }
    }
}
