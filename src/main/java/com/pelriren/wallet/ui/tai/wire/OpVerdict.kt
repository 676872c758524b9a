package com.pelriren.wallet.ui.tai.wire

/**
 * What the phone-side operation book says about one `op_seq`.
 *
 *  - [Fresh]: no stored verdict.
 *  - [Stored]: a reply was recorded before -> replay that reply.
 *  - [AlreadyExecuted]: the `op_seq` is already spent -> refuse.
 */
sealed interface OpVerdict {
    data object Fresh : OpVerdict

    data class Stored(
        val reply: String,
    ) : OpVerdict

    /**
     * Unlike Stored, the op_seq is spent with no reply kept to replay.
     */
    data object AlreadyExecuted : OpVerdict
}
