package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.SealedOutcome
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.parseObject
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The wallet side of the sealed POST `/v1/worker/identity` door: it lets the wallet have the companion ADOPT
 * this wallet's worker identity rather than mint its own.
 *
 * Body: one sealed request, `{"secret_hex":"..","pubkey_hex":"..","derivation":"nip06-v1"}` (64-lowercase-hex
 * fields). A success carries `{"ok":true,"state":"..","pubkey":".."}`; a refusal carries
 * `{"ok":false,"error":"reason"}` whose sentence NAMES the refusal.
 */
object WorkerIdentityWire {

    /** The sealed POST path. */
    const val PATH = "/v1/worker/identity"

    /** The one derivation a push names. */
    const val DERIVATION = "nip06-v1"

    /** Timeout of one push, in seconds. */
    const val TIMEOUT_SECS = 8L

    /**
     * A key pair as lowercase hex — the shape the companion validates (64 lowercase hex chars).
     *
     * The human [toString] prints a prefix of the public key and redacts the secret.
     */
    data class Keypair(
        val secretHex: String,
        val pubkeyHex: String,
    ) {
        /**
         * Keeps the secret out of logs and string interpolation.
         */
        override fun toString(): String =
            "Keypair(pubkeyHex=${pubkeyHex.take(8)}…, secretHex=<redacted>)"
    }

    /**
     * The door's verdict on one delivery.
     *
     * [Accepted] — ok: the companion holds this worker identity; [pubkey] is the companion's reported key and
     * [state] is its own account, kept raw.
     *
     * [Refused] — a sentence from the door's recognized class, kept (bounded) as the reason.
     *
     * [NoDoor] — the companion answered `no such route`: it has no such door.
     *
     * [Unreadable] — no reply, or a reply that said nothing knowable.
     */
    sealed interface Verdict {
        data class Accepted(val state: String, val pubkey: String) : Verdict
        data class Refused(val sentence: String) : Verdict
        data object NoDoor : Verdict
        data object Unreadable : Verdict
    }

    /** Lowercase hex, exactly 64 — the one key encoding the wallet sends and the companion accepts. */
    fun isKeyHex(s: String): Boolean =
        s.length == 64 && s.all { c -> (c in '0'..'9') || (c in 'a'..'f') }

    /**
     * The sealed body, or null when a field is not 64-lowercase-hex — a bad local identity is simply not
     * pushable.
     */
    fun pushBody(secretHex: String, pubkeyHex: String): String? {
        if (!isKeyHex(secretHex) || !isKeyHex(pubkeyHex)) return null
        return buildJsonObject {
            put("secret_hex", secretHex)
            put("pubkey_hex", pubkeyHex)
            put("derivation", DERIVATION)
        }.toString()
    }

    /**
     * The door reply → [Verdict]. A missing body or one over 16 KiB is [Verdict.Unreadable]. A refusal
     * sentence is kept verbatim but bounded to 600 characters.
     */
    fun parseVerdict(body: String?): Verdict {
        // The limit is in UTF-8 bytes (16 * 1024 = 16384), not characters, so multi-byte text
        // reaches it sooner.
        if (body == null || body.toByteArray(Charsets.UTF_8).size > 16 * 1024) return Verdict.Unreadable
        val root = parseObject(body) ?: return Verdict.Unreadable
        // Only a JSON boolean true is success; a missing or non-boolean "ok" falls to the refusal
        // branch and must then name a known refusal.
        return if (WireNumbers.bool(root["ok"]) == true) {
            val state = WireNumbers.string(root["state"]) ?: return Verdict.Unreadable
            val pubkey = WireNumbers.string(root["pubkey"]) ?: return Verdict.Unreadable
            // A reported key that is not 64 lowercase hex, uppercase included, makes the whole
            // reply unreadable rather than accepted.
            if (!isKeyHex(pubkey)) return Verdict.Unreadable
            Verdict.Accepted(state = state, pubkey = pubkey)
        } else {
            val sentence = WireNumbers.string(root["error"])?.takeIf { it.isNotEmpty() }
                ?: return Verdict.Unreadable
            // Only a sentence of the door's own class counts as a refusal; anything else is unreadable.
            when {
                // Checked before the refusal list, so a missing route is never recorded as a
                // refusal and the push is retried.
                sentence.startsWith("no such route") -> Verdict.NoDoor
                // Matching uses the full sentence; only the kept copy is cut to 600 characters.
                identityDoorSpoke(sentence) -> Verdict.Refused(sentence.take(600))
                else -> Verdict.Unreadable
            }
        }
    }

    /** Openers of the sentences the identity door speaks when it refuses. */
    val doorRefusalPrefixes: List<String> = listOf(
        "bad identity push",
        "unknown derivation",
        "identity push secret",
        "identity push:",
        "existing worker identity is unreadable",
        "could not write the identity",
        "this companion already holds a worker identity",
        "could not archive the standalone identity",
        "could not read ",
    )

    /** Phrases the identity door's refusals may carry anywhere in the sentence. */
    val doorRefusalFragments: List<String> = listOf(
        "already archives a DIFFERENT standalone identity",
    )

    /**
     * Matching is case-sensitive and exact.
     */
    fun identityDoorSpoke(sentence: String): Boolean =
        doorRefusalPrefixes.any { sentence.startsWith(it) } ||
            doorRefusalFragments.any { sentence.contains(it) }

    /**
     * Pushes this wallet's worker identity to the companion when needed: only when [wirePresent] says the
     * companion's worker wire is there, a [keypair] is available, and that key is not the one [store] already
     * recorded as delivered. An [Accepted][Verdict.Accepted] verdict records the delivered pubkey, a
     * [Refused][Verdict.Refused] one records the sentence; [NoDoor][Verdict.NoDoor] and
     * [Unreadable][Verdict.Unreadable] record nothing, so the push is retried later.
     */
    suspend fun deliverIfNeeded(
        link: TaiCompanionLink,
        road: WorkerRoad,
        store: WorkerIdentityStore,
        keypair: suspend () -> Keypair?,
        wirePresent: suspend () -> Boolean = { WorkerWire.fetchSummary(road, link) != null },
    ) {
        // Checked first, so no key is fetched when the companion lacks the worker wire.
        if (!wirePresent()) return
        val pair = try {
            keypair()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other
            // failure while getting the key counts as no key, and nothing is pushed.
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        // The stored key is the companion's reported pubkey, so if it ever differs from this
        // pair's key, this check never matches and the push repeats on every call.
        if (store.deliveredPubkey() == pair.pubkeyHex) return
        // A malformed local key returns silently and records nothing.
        val payload = pushBody(pair.secretHex, pair.pubkeyHex) ?: return
        // Any outcome other than a reply becomes a null body and so is unreadable.
        val verdict = parseVerdict((road.ask(PATH, payload, link, TIMEOUT_SECS) as? SealedOutcome.Reply)?.reply?.body)
        when (verdict) {
            is Verdict.Accepted -> store.recordDelivered(verdict.pubkey)
            is Verdict.Refused -> store.recordRefusal(verdict.sentence)
            // Nothing recorded: the companion is asked again next time.
            Verdict.NoDoor, Verdict.Unreadable -> Unit
        }
    }

}
