package com.pelriren.wallet.ui.tai

/**
 * The verdict on a decoded pairing string: a payload issued by a **newer** companion
 * ([NewerCompanion]), one issued by an **older** companion ([OlderCompanion]), a string that breaks
 * the per-field rules ([NotAPayload]/[BadSecret]/[BadCompanionId]), or a valid [Ok].
 */
sealed interface TaiPairPayloadVerdict {
    /** A valid pairing payload of an accepted version. */
    data class Ok(
        val payload: TaiPairPayload,
    ) : TaiPairPayloadVerdict

    /** A payload carrying a `v` **above** the phone's expected version — a newer companion. */
    data object NewerCompanion : TaiPairPayloadVerdict

    /** A payload carrying a `v` **below** the expected version (or no `v`) — an older companion. */
    data object OlderCompanion : TaiPairPayloadVerdict

    /**
     * Too large, not JSON, not our `kind`, or missing a required field / with an empty endpoint or
     * secret.
     */
    data object NotAPayload : TaiPairPayloadVerdict

    /** The secret is not exactly 64 lowercase hex chars. */
    data object BadSecret : TaiPairPayloadVerdict

    /** The `companion_id` is present but does not have the expected shape. */
    data object BadCompanionId : TaiPairPayloadVerdict
}
