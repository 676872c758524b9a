package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An escalation that has been decided on but not yet settled, kept in a single slot so it
 * survives a restart.
 *
 * [bondKey] names the bond the escalation was asked under (see [TaiBondKey]); a note
 * without one is treated as belonging to whichever companion is current.
 */
data class DigDeeperPending(
    /** The escalation id. */
    val escalation: String,
    /** The turn the escalation is about. */
    val turnId: String,
    /** Unix seconds after which the escalation is no longer expected to answer. */
    val deadlineTs: Long,
    /** Which bond the question was put under (TaiBondKey), or null when unknown. */
    val bondKey: String? = null,
) {
    /** This note was written under [current]'s bond, or carries no bond key at all. */
    fun belongsTo(current: TaiCompanionLink?): Boolean =
        bondKey == null || bondKey == TaiBondKey.of(current)

    /** The note as a JSON object string; `bond_key` is left out when absent. */
    fun encoded(): String = buildJsonObject {
        // These keys must match the ones decode reads; renaming one here makes stored notes
        // unreadable.
        put("escalation", escalation)
        put("turn_id", turnId)
        put("deadline_ts", deadlineTs)
        if (bondKey != null) put("bond_key", bondKey)
    }.toString()

    companion object {
        // Any rejected field returns null rather than a partial note, except bond_key, which is
        // only dropped.
        fun decode(text: String?): DigDeeperPending? {
            // The length cap is checked before parsing, so oversized text is never parsed.
            if (text == null || text.length > 4_096) return null
            val obj = parseObject(text) ?: return null
            // An escalation id failing isEscalationId rejects the whole note.
            val escalation = string(obj, "escalation")?.takeIf(TaiDigDeeperWire::isEscalationId) ?: return null
            val turnId = string(obj, "turn_id") ?: return null
            // A missing or negative deadline rejects the whole note.
            val deadlineUnix = long(obj, "deadline_ts")?.takeIf { it >= 0 } ?: return null
            // A malformed bond key is dropped, not fatal: it must be 16 lowercase hex chars.
            val bondKey = string(obj, "bond_key")?.takeIf {
                // "00ff00ff00ff00ff" is kept; "00FF00FF00FF00FF" becomes null, and belongsTo then
                // accepts any companion.
                it.length == 16 && it.all { c -> c in '0'..'9' || c in 'a'..'f' }
            }
            return DigDeeperPending(escalation, turnId, deadlineUnix, bondKey)
        }
    }
}
