package com.pelriren.wallet.ui.tai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The wallet's own dispute-tap ledger: the turn ids a dispute was already sent for, plus at most one filed but
 * unconfirmed dispute.
 *
 * It encodes to JSON text via [encoded] and is read back with [decodeOrNull] / [decode]. Decoding rejects text longer
 * than [MAX_CHARS], malformed JSON and ids that are not [sealableId], and keeps at most [MAX_TAPPED] tapped ids.
 */
data class DisputeTapRecord(

    /** Turn ids the user already sent a dispute for (bounded tail of at most [MAX_TAPPED]). */
    val tapped: Set<String> = emptySet(),

    /** At most one filed-but-unconfirmed tap, see [DisputeTapPending]. */
    val pending: DisputeTapPending? = null,
) {
    /**
     * Renders as JSON text. Keeps only sealable ids, bounded to [MAX_TAPPED], then drops ids from the front until the
     * text fits [MAX_CHARS] or no ids are left.
     */
    fun encoded(): String {
        // Unsealable ids are dropped here because decodeOrNull rejects the whole record if any
        // tapped id fails sealableId.
        val descending = tapped.filter(::sealableId).toSet().boundedTail(MAX_TAPPED).toList()
        var ids = descending
        var text = render(ids)
        // Each pass drops the first id, so the loop re-renders at most MAX_TAPPED times; the
        // pending fields are never dropped.
        while (text.length > MAX_CHARS && ids.isNotEmpty()) {
            ids = ids.drop(1)
            text = render(ids)
        }
        return text
    }

    private fun render(ids: List<String>): String = buildJsonObject {
        put("tapped", JsonArray(ids.map(::JsonPrimitive)))
        pending?.let {
            put("pending_turn_id", it.turnId)
            put("pending_expires_at", it.expiresAtUnix)
        }
    }.toString()

    companion object {
        /** Most tapped turn ids kept. */
        const val MAX_TAPPED = 256

        const val MAX_ID_CHARS = 128
        const val MIN_EXPIRES_UNIX = 0L
        const val MAX_EXPIRES_UNIX = 4_102_444_800L // 2100-01-01 UTC

        /** Fixed JSON envelope overhead. */
        private const val ENVELOPE_JSON_CHARS = 32

        // 128 * 6 + 3 = 771 chars per id, so MAX_CHARS = 32 + 256 * 771 + 831 = 198,239.
        private const val ID_JSON_WORST_CASE = MAX_ID_CHARS * 6 + 3 // escaped UTF-16 units plus quotes and comma

        /** Worst-case pending fields, including the separator before them. */
        private const val PENDING_JSON_WORST_CASE = 831

        /** Longest text [decodeOrNull] accepts; [encoded] never writes more. */
        const val MAX_CHARS = ENVELOPE_JSON_CHARS + MAX_TAPPED * ID_JSON_WORST_CASE + PENDING_JSON_WORST_CASE

        /** The record with nothing tapped and nothing pending. */
        val EMPTY: DisputeTapRecord = DisputeTapRecord()

        fun sealableId(id: String): Boolean =
            id.isNotEmpty() && id.length <= MAX_ID_CHARS

        /** Null text decodes to [EMPTY]; oversized or malformed text yields null. */
        fun decodeOrNull(text: String?): DisputeTapRecord? {
            if (text == null) return EMPTY
            // Checked before parsing, so oversized text is never parsed.
            if (text.length > MAX_CHARS) return null

            val root = parseObject(text) ?: return null
            val tappedResult = root["tapped"]?.let { element ->
                if (element !is JsonArray) return null
                // A non-string item, or any id failing sealableId, makes the whole decode return
                // null rather than skipping that item.
                element.map { sample ->
                    val item = sample as? JsonPrimitive
                    if (item == null || !item.isString) return null
                    item.content
                }.also { ids ->
                    if (!ids.all(::sealableId)) return null
                }.toSet()
            }.orEmpty()

            // Unlike tapped ids, an unsealable pending id only drops the pending slot, and the
            // expiry is clamped rather than rejected; pending needs both fields.
            val pending = string(root, "pending_turn_id")?.takeIf(::sealableId)
            val expires = long(root, "pending_expires_at")?.coerceIn(MIN_EXPIRES_UNIX, MAX_EXPIRES_UNIX)
            return DisputeTapRecord(
                tapped = tappedResult.boundedTail(MAX_TAPPED),
                pending = if (pending != null && expires != null) DisputeTapPending(pending, expires) else null,
            )
        }

        // Unreadable text becomes EMPTY here; decodeOrNull tells the two apart.
        fun decode(text: String?): DisputeTapRecord = decodeOrNull(text) ?: EMPTY
    }
}
