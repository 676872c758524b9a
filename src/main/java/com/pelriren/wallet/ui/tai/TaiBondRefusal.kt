package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SealRefusal

/**
 * Every way the pairing bond can fail, turned into a SENTENCE before it
 * reaches the operator. [kind] carries the decision, [sentence] the words.
 */
class TaiBondRefusal(
    val kind: Kind,
    val sentence: String,
    cause: Throwable? = null,
) : Exception(sentence, cause) {
    /**
     * Callers decide on the kind, never on the wording; isRecordFault groups TORN and FORMAT as
     * faults in the record itself.
     */
    enum class Kind {
        /** The record exists but couldn't be read. It was kept, not
         * deleted; Forget clears it. */
        TORN,

        /** A coherent record in a shape this version cannot read. Forget. */
        FORMAT,

        /** The secure keystore refused to OPEN THE RECORD. Re-pair. */
        KEYSTORE,

        /** The storage layer refused. Re-pair. */
        IO,

        /** The record did not reach disk. The bond is REAL for this launch;
         * the operator learns it will not survive a restart. */
        WRITE,

        /** Forgotten on this phone, but storage refused the delete, so the
         * old pairing may come back at the next launch. */
        BURN,

        /** The erase could not destroy this phone's tai identity key. The
         * next pairing reuses it; Forget clears the note. */
        IDENTITY,

        /** The erase could not clear the last companion session; its sealed
         * record is still on disk. No pairing resumes it, and the next one
         * replaces it. */
        SESSION,
    }

    /**
     * The whole sentences (TORN, FORMAT, BURN, SESSION) are shown verbatim, while the prefixes
     * only make sense with the detail their factory adds.
     */
    companion object {
        // The sentences shown to the operator.
        const val TORN_SENTENCE =
            "this phone's pairing record couldn't be read — pair again. " +
                "The record was kept, not deleted; Forget clears it."
        /**
         * format() passes no cause, so this sentence is the entire message.
         */
        const val FORMAT_SENTENCE =
            "this phone's pairing record was written in a shape this version can't read " +
                "— pair again. Forget clears it."
        /**
         * Not a whole sentence: load() appends ": ", the keystore refusal's own sentence and "—
         * pair again.", so the prefix carries no closing period.
         */
        const val KEYSTORE_PREFIX =
            "this phone's secure keystore refused to open its pairing record"
        /**
         * load() appends ": ", the Io refusal's cause rather than its sentence, then "— pair
         * again."
         */
        const val IO_PREFIX =
            "this phone's storage refused its pairing record"
        /**
         * write() appends ": " and the refusal's sentence. There is no "pair again" because the
         * bond still holds for this launch.
         */
        const val WRITE_PREFIX =
            "paired — but this phone couldn't lock the pairing away, so it will need pairing again after a restart"
        const val BURN_SENTENCE =
            "forgotten on this phone — but its storage refused to delete the pairing record, " +
                "so the old pairing may come back at the next launch."
        /**
         * identity() builds "prefix — sentence. suffix" and adds the period itself, so a caller's
         * sentence should not end with one or the text shows two.
         */
        const val IDENTITY_PREFIX =
            "the erase couldn't destroy this phone's tai identity key"
        const val IDENTITY_SUFFIX =
            "The next pairing will reuse the old identity; Forget clears this note."
        const val SESSION_SENTENCE =
            "the erase couldn't clear the last companion session from this phone " +
                "— its sealed record is still on disk. No pairing can resume " +
                "it, and the next one replaces it; Forget clears this note."

        /** A refusal met while reading the pairing record, worded. Torn,
         * wrong-role and unsealed records all read as [Kind.TORN]. */
        fun load(refusal: SealRefusal): TaiBondRefusal =
            when (refusal) {
                is SealRefusal.Torn,
                is SealRefusal.WrongRole,
                is SealRefusal.Unsealed,
                ->
                    TaiBondRefusal(Kind.TORN, TORN_SENTENCE, refusal)
                is SealRefusal.Keystore ->
                    TaiBondRefusal(Kind.KEYSTORE, "$KEYSTORE_PREFIX: ${refusal.sentence} — pair again.", refusal)
                is SealRefusal.Io -> TaiBondRefusal(Kind.IO, "$IO_PREFIX: ${refusal.cause} — pair again.", refusal)
            }

        /** A record whose shape this version cannot read. */
        fun format(): TaiBondRefusal = TaiBondRefusal(Kind.FORMAT, FORMAT_SENTENCE)

        /** A pairing that completed but did not survive the write. */
        fun write(refusal: SealRefusal): TaiBondRefusal =
            TaiBondRefusal(Kind.WRITE, "$WRITE_PREFIX: ${refusal.sentence}", refusal)

        /** A forget whose storage refused the delete — the record is gone
         * from this launch but not proven gone on disk. */
        fun burn(): TaiBondRefusal = TaiBondRefusal(Kind.BURN, BURN_SENTENCE)

        /** An erase that could not destroy the identity key; [sentence]
         * names the failure. */
        fun identity(sentence: String, cause: Throwable?): TaiBondRefusal =
            TaiBondRefusal(Kind.IDENTITY, "$IDENTITY_PREFIX — $sentence. $IDENTITY_SUFFIX", cause)

        /** An erase that could not clear the last companion session. */
        fun session(): TaiBondRefusal = TaiBondRefusal(Kind.SESSION, SESSION_SENTENCE)
    }

    /** True when the record itself is at fault — torn or in an unreadable
     * shape. */
    val isRecordFault: Boolean
        get() = kind == Kind.TORN || kind == Kind.FORMAT
}
