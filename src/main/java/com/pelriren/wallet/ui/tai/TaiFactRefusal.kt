/*
 * An exception carrying a kind and a user-facing sentence for why facts could not be loaded or
 * saved. of maps seal refusals to kinds: torn, wrong-role and unsealed seals all become TORN,
 * while keystore and IO failures put the underlying detail after a fixed prefix. format and
 * tooLarge build the other two kinds with fixed sentences.
 */
package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SealRefusal

public class TaiFactRefusal(
    public val kind: Kind,
    public val sentence: String,
    cause: Throwable? = null,
) : Exception(sentence, cause) {

    public enum class Kind {
        TORN,
        FORMAT,
        KEYSTORE,
        IO,
        TOO_LARGE,
    }

    /**
     * True only for TORN and FORMAT, whose sentences say the stored memory was set aside; the
     * KEYSTORE, IO and TOO_LARGE sentences say nothing was changed.
     */
    public val isFileFault: Boolean
        get() = kind == Kind.TORN || kind == Kind.FORMAT

    public companion object {

        public const val TORN_SENTENCE: String =
            "what tai remembered is on this phone but the seal on it didn't match, so it can't be opened." +
                " It was set aside, not deleted \u2014 tai's memory starts fresh from here."

        public const val FORMAT_SENTENCE: String =
            "what tai remembered on this phone was written in a shape this version can't read." +
                " It was set aside, not deleted \u2014 tai's memory starts fresh from here."

        public const val KEYSTORE_PREFIX: String = "this phone's secure store refused to open what tai remembered"
        public const val IO_PREFIX: String = "this phone's storage refused what tai remembered"

        public const val TOO_LARGE_SENTENCE: String =
            "that was more than tai's memory can hold on this phone, so it wasn't saved." +
                " Nothing already remembered was changed."

        public fun of(refusal: SealRefusal): TaiFactRefusal =
            when (refusal) {
                is SealRefusal.Torn,
                is SealRefusal.WrongRole,
                is SealRefusal.Unsealed -> TaiFactRefusal(Kind.TORN, TORN_SENTENCE, refusal)

                is SealRefusal.Keystore ->
                    TaiFactRefusal(
                        Kind.KEYSTORE,
                        "$KEYSTORE_PREFIX: ${refusal.sentence}. Nothing was changed.",
                        refusal,
                    )

                is SealRefusal.Io ->
                    TaiFactRefusal(
                        Kind.IO,
                        "$IO_PREFIX: ${refusal.cause}. Nothing was changed.",
                        refusal,
                    )
            }

        public fun format(): TaiFactRefusal = TaiFactRefusal(Kind.FORMAT, FORMAT_SENTENCE)

        public fun tooLarge(): TaiFactRefusal = TaiFactRefusal(Kind.TOO_LARGE, TOO_LARGE_SENTENCE)
    }
}
