package com.pelriren.wallet.ui.tai.wire

/**
 * Outcome of serving one op envelope: either a reply or a refusal.
 *  - [Reply]: [fromBook] == true means the reply was replayed from the
 *    operation book; false means it is a fresh reply.
 */
sealed interface OpServed {
    /**
     * Equality covers both fields, so identical text fresh and replayed compares unequal.
     */
    data class Reply(
        val reply: String,
        val fromBook: Boolean,
    ) : OpServed

    /** The op was refused. */
    data object Refused : OpServed
}
