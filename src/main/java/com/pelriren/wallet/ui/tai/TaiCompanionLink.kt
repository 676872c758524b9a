package com.pelriren.wallet.ui.tai

/**
 * The companion link the phone holds once it has paired with a Companion.
 *
 * [endpoint] is where the phone reaches the Companion, [companionId] and [deviceId] identify the
 * two sides of the link, and [routes] is the list of routes the Companion reported, recorded
 * together with [pairedAt].
 *
 * The optional contract fields default to `null` (absent), so a link from a Companion that never
 * reported them stays valid.
 */
data class TaiCompanionLink(
    val endpoint: String,
    val companionId: String,
    val deviceId: String,
    val routes: List<String>,
    val labelContract: Int,
    val pairedAt: Long,
    val pickContract: Int? = null,
    /** The Companion's reported contract generation, if any. */
    val contractGeneration: String? = null,
    /** The Companion's reported single-turn ceiling, in seconds. */
    val turnBudgetSecs: Long? = null,
    /** Number of routes the Companion declared. Defaults to [routes]`.size`. */
    val declaredRouteCount: Int = routes.size,
    /** Per-contract capability; `null` means the Companion did not report it. */
    val historyContract: Int? = null,
    val searchContract: Int? = null,
    val searchRoutes: List<String> = emptyList(),
    val streamContract: Int? = null,
    val walletLaneContract: Int? = null,
    /** The hekte ceiling for one Tai turn; `null` means no ceiling is set. */
    val hekteBudgetSat: Long? = null,
    /** The Companion's model catalog; `null` means unknown. */
    val marketModels: TaiMarketModels? = null,
    val companionStaticPub: String? = null,
    val phoneStaticPub: String? = null,
    /** Relay carrier address; `null` when the link has none. */
    val relayUrl: String? = null,
    /** Relay framing contract. */
    val relayContract: Int? = null,
    /** Wire version reported for the Relay carrier; `null` when none was recorded. */
    val relaySkewVersion: Int? = null,
    /** Remediation URL reported for the Relay carrier. */
    val relaySkewUrl: String? = null,
    /** Minimum contract version for the Relay carrier. */
    val relaySkewMin: Int? = null,
    /** The conversation this phone resumes. Null until one exists. */
    val conversationId: String? = null,
) {
    /** True when both static public keys are present and 64 characters long. */
    val isWireV2: Boolean
        get() = companionStaticPub?.length == 64 && phoneStaticPub?.length == 64

    /**
     * This replaces the generated data-class string, so a new constructor property is not printed
     * until it is added here by hand. The two static public keys never appear; only the derived
     * wireV2 flag does. hekteBudgetSat, relaySkewUrl and relaySkewMin are also left out.
     */
    override fun toString(): String {
        // marketModels is reduced to two counts, so a catalog with 3 declared and 5 observed
        // entries prints "3d/5o", and an absent catalog prints "null". Of the skew fields, only
        // relaySkewVersion is printed, under the shorter name relaySkew.
        return "TaiCompanionLink(endpoint=$endpoint, companionId=$companionId, deviceId=$deviceId, " +
            "routes=$routes, labelContract=$labelContract, pairedAt=$pairedAt, " +
            "pickContract=$pickContract, contractGeneration=$contractGeneration, " +
            "turnBudgetSecs=$turnBudgetSecs, declaredRouteCount=$declaredRouteCount, " +
            "historyContract=$historyContract, searchContract=$searchContract, " +
            "searchRoutes=$searchRoutes, streamContract=$streamContract, walletLaneContract=$walletLaneContract, " +
            "wireV2=$isWireV2, marketModels=${
                marketModels?.let { "${it.declared.size}d/${it.observed.size}o" }
            }, conversationId=$conversationId, " +
            "relayUrl=$relayUrl, relayContract=$relayContract, relaySkew=$relaySkewVersion)"
    }

}
