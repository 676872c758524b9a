/*
 * Holds one remembered fact with its provenance, tier and timestamps. mint derives the tier and
 * expiry from provenance, not from the caller alone. purgeExpired later drops quarantined facts
 * whose expiry is not after the given time and keeps pinned facts whatever their timestamps.
 */
package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiTrust

public data class TaiFact(
    val id: String,
    val text: String,
    val provenance: TaiTrust,
    val sourceTurnId: String?,
    val tier: TaiFactTier,
    val createdAt: Long,
    val expiresAt: Long?,
    val userEditedAt: Long?,
) {
    public companion object {

        public const val QUARANTINE_DAYS: Long = 7
        /**
         * Seconds in a day, so now and expiresAt are in seconds.
         */
        public const val DAY_SECONDS: Long = 24L * 60L * 60L

        // Facts from untrusted provenance are always quarantined and expire after QUARANTINE_DAYS.
        public fun mint(
            id: String,
            text: String,
            provenance: TaiTrust,
            sourceTurnId: String?,
            requestedTier: TaiFactTier,
            now: Long,
        ): TaiFact {
            // A caller can ask for quarantine but cannot lift it: PINNED results only when
            // provenance allows it and PINNED was requested.
            val tier =
                if (provenance.mustQuarantine || requestedTier == TaiFactTier.QUARANTINED) {
                    TaiFactTier.QUARANTINED
                } else {
                    TaiFactTier.PINNED
                }
            return TaiFact(
                id = id,
                text = text,
                provenance = provenance,
                sourceTurnId = sourceTurnId,
                tier = tier,
                createdAt = now,
                expiresAt =
                    if (tier == TaiFactTier.QUARANTINED) {
                        // For example, now = 1000 gives 1000 + 7 * 86400 = 605800.
                        now + QUARANTINE_DAYS * DAY_SECONDS
                    } else {
                        null
                    },
                userEditedAt = null,
            )
        }

        // Drops quarantined facts whose expiry has passed; a missing expiry counts as expired.
        public fun purgeExpired(facts: List<TaiFact>, now: Long): List<TaiFact> =
            facts.filter { it.tier != TaiFactTier.QUARANTINED || (it.expiresAt ?: 0L) > now }
    }
}
