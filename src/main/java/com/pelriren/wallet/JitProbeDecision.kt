package com.pelriren.wallet

/**
 * The outcome of the probe gate, kept apart from the probe call itself so the branch logic can
 * be tested on its own.
 */
enum class JitProbeDecision {
    /** Run the probe. */
    Probe,

    /** The peer's endpoint is still pending; do not probe. */
    PendingEndpoint,

    /** The peer's endpoint is still pending, but the network has a preset lane. */
    DeferToPresetLane,

    /** No peer that speaks variable amounts: probe nothing. */
    Skip,
}
