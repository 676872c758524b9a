package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.parseObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The on-phone note of the worker's identity.
//
// This file holds NO key. It is a memo about what has been delivered: the
// pubkey, a refusal sentence, a timestamp.
//
// One schema: only schema_version 1 is read, with no migration branches.
data class WorkerIdentityBlob(
    // Hex pubkey of the delivered key, when one has been delivered.
    val deliveredPubkey: String? = null,
    // The sentence of the last refusal recorded.
    val refusalSentence: String? = null,
    val updatedTs: Long = 0,
) {
    fun encoded(): String = buildJsonObject {
        put("schema_version", WorkerIdentityStore.SCHEMA_VERSION)
        deliveredPubkey?.let { put("delivered_pubkey", it) }
        refusalSentence?.let { put("refusal_sentence", it) }
        put("updated_ts", updatedTs)
    }.toString()

    companion object {
        val EMPTY = WorkerIdentityBlob()

        fun parse(raw: String): WorkerIdentityBlob? {
            val obj = parseObject(raw) ?: return null
            // No recovery branch: a sidecar of another version is unread,
            // not migrated.
            if (WireNumbers.whole(obj["schema_version"]) != WorkerIdentityStore.SCHEMA_VERSION) return null
            // A malformed pubkey is treated as absent, not crashed on.
            val pubkey = WireNumbers.string(obj["delivered_pubkey"])
                ?.takeIf { WorkerIdentityWire.isKeyHex(it) }
            val refusal = WireNumbers.string(obj["refusal_sentence"])
                ?.takeIf { it.isNotEmpty() }
            return WorkerIdentityBlob(
                deliveredPubkey = pubkey,
                refusalSentence = refusal,
                updatedTs = WireNumbers.whole(obj["updated_ts"]) ?: 0,
            )
        }
    }
}
