/*
 * Maps an optional LSP peer and a preset-lane flag to a probe decision, with no side effects.
 */
package com.pelriren.wallet

/**
 * The pure decision at the probe seam; see [JitProbeDecision].
 */
object JitProbeGate {
    fun decide(peer: LspPeer?, networkHasPresetLane: Boolean): JitProbeDecision {
        if (peer == null || !peer.speaksVariableAmount) return JitProbeDecision.Skip
        // A pending endpoint is deferred to the preset lane when the network has one.
        return if (peer.endpointPending) {
            if (networkHasPresetLane) {
                JitProbeDecision.DeferToPresetLane
            } else {
                JitProbeDecision.PendingEndpoint
            }
        } else {
            JitProbeDecision.Probe
        }
    }
}
