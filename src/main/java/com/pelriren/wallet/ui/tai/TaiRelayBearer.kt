package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.CustodyOutcome
import com.pelriren.wallet.ui.tai.wire.DhOutcome
import com.pelriren.wallet.ui.tai.wire.Hkdf
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.pelriren.wallet.ui.tai.wire.StaticKeyVault
import com.pelriren.wallet.ui.tai.wire.X25519

/**
 * Derivation of the relay bearer the wallet uses to authenticate against a
 * TAI queue.
 *
 * Construction:
 *  - root = HMAC-SHA256(key = wallet-X25519-secret · companion-static-pub,
 *                       data = ROOT_LABEL), the static-static DH rejecting
 *                       non-contributory results (X25519.dh);
 *  - token = HMAC-SHA256(key = root, data = POST_LABEL | companion_id).
 */
object TaiRelayBearer {

    /** Domain separator for the root. */
    const val ROOT_LABEL = "pelriren-relay-root-v2"

    /** Domain separator binding the token to one companion. */
    const val POST_LABEL = "pelriren-relay-post-v2"

    /**
     * The bearer root from the X25519 static secret and the companion's
     * static pub, or null when the DH is non-contributory or a key has the
     * wrong length. The shared secret is wiped after use.
     */
    fun root(ownSecret: ByteArray, peerPublic: ByteArray): ByteArray? = when (val dh = X25519.dh(ownSecret, peerPublic)) {
        is DhOutcome.Shared -> {
            val shared = dh.bytes
            try {
                Hkdf.hmacSha256(shared, ROOT_LABEL.toByteArray(Charsets.US_ASCII))
            } finally {
                // Zeroing sits in finally so it also runs if the HMAC throws.
                shared.fill(0)
            }
        }
        // Both failures collapse to null, so callers cannot tell a wrong-length key from a
        // non-contributory DH.
        DhOutcome.NonContributory, DhOutcome.BadKeyLength -> null
    }

    /**
     * Convenience: the root from the vault's static secret and the link's
     * companion static pub; null when the link carries no valid 32-byte
     * static key or the vault refuses.
     */
    suspend fun root(vault: StaticKeyVault, link: TaiCompanionLink): ByteArray? {
        val companionStaticHex = link.companionStaticPub ?: return null
        // A null from unhex or any size other than 32 bytes returns early, before the vault is
        // asked for the static secret.
        val peer = SessionWire.unhex(companionStaticHex)?.takeIf { it.size == 32 } ?: return null
        return when (val share = vault.staticSecret()) {
            is CustodyOutcome.Ok -> {
                val own = share.value
                try {
                    root(own, peer)
                } finally {
                    // Zeroed in finally so the static secret is cleared even if the derivation
                    // throws.
                    own.fill(0)
                }
            }
            is CustodyOutcome.Refused -> null
        }
    }

    /** The per-companion bearer token: `hex(HMAC(root, POST_LABEL | companion_id))`. */
    fun postToken(root: ByteArray, companionId: String): String = SessionWire.hex(
        Hkdf.hmacSha256(root, (POST_LABEL + "|" + companionId).toByteArray(Charsets.US_ASCII)),
    )
}
