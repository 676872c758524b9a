package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SealRefusal

/**
 * The sentence a user sees when a chat cannot be read — always plain,
 * never a stacktrace. Kind + sentence only.
 *
 * The composable catches it and puts the sentence in the chat.
 */
class TaiTranscriptRefusal(
    val kind: Kind,
    val sentence: String,
    cause: Throwable? = null,
) : Exception(sentence, cause) {
    enum class Kind {
        /**
         * The seal refused the cargo itself: tampered with, wrong role, or
         * carrying no seal at all. The file is set aside, never parsed.
         */
        TORN,

        /** The cargo sealed but is not in a shape this version reads. */
        FORMAT,

        /** The key store itself would not open — a wallet-hardware fault, not a file fault. */
        KEYSTORE,

        /** Storage refused the read or write (full, gone, permission). */
        IO,
    }

    /**
     * Whether this refusal means the chat's own FILE is bad, so setting it
     * aside is right: only TORN (the seal refused it) and FORMAT (it sealed
     * but reads as nothing we understand). A KEYSTORE or IO blip is no fault
     * of the file — a chat refused for those must be retried, never
     * destroyed.
     */
    val isFileFault: Boolean
        get() = kind == Kind.TORN || kind == Kind.FORMAT

    companion object {
        /** The seal refused the cargo — tampering, a role swap, or no seal at all. */
        const val TORN_SENTENCE: String =
            "your earlier messages are on this phone but the seal on them didn't match, " +
                "so they can't be opened. They were set aside, not deleted — this chat starts " +
                "fresh from here."

        /** The cargo sealed but does not read as anything this version understands. */
        const val FORMAT_SENTENCE: String =
            "your earlier messages on this phone were written in a shape this version can't " +
                "read. They were set aside, not deleted — this chat starts fresh from here."

        /** The key store refused to open — the phone's secure-element fault, not a damaged message. */
        const val KEYSTORE_PREFIX: String = "this phone's secure store refused to open your earlier messages"

        /**
         * Shared by of() and io(), so both storage paths start with the same words.
         */
        const val IO_PREFIX: String = "this phone's storage refused your earlier messages"

        /** Turns a seal refusal into the refusal the user sees. */
        fun of(refusal: SealRefusal): TaiTranscriptRefusal = when (refusal) {
            is SealRefusal.Torn, is SealRefusal.WrongRole, is SealRefusal.Unsealed ->
                TaiTranscriptRefusal(Kind.TORN, TORN_SENTENCE, refusal)
            is SealRefusal.Keystore ->
                TaiTranscriptRefusal(
                    Kind.KEYSTORE,
                    "$KEYSTORE_PREFIX: ${refusal.sentence}. Nothing was changed.",
                    refusal,
                )
            is SealRefusal.Io ->
                TaiTranscriptRefusal(
                    Kind.IO,
                    "$IO_PREFIX: ${refusal.cause}. Nothing was changed.",
                    refusal,
                )
        }

        /**
         * FORMAT takes no cause. The cargo unsealed fine and only its shape was unreadable.
         */
        fun format(): TaiTranscriptRefusal = TaiTranscriptRefusal(Kind.FORMAT, FORMAT_SENTENCE)

        /**
         * Builds the same IO sentence as of() from a plain Throwable instead of a SealRefusal.Io.
         */
        fun io(cause: Throwable): TaiTranscriptRefusal =
            TaiTranscriptRefusal(Kind.IO, "$IO_PREFIX: $cause. Nothing was changed.", cause)
    }
}
