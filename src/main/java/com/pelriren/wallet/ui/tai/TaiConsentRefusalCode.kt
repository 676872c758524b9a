package com.pelriren.wallet.ui.tai

/**
 * The reasons a consent check can refuse, each with the machine-readable wire
 * string it is matched on.
 */
enum class TaiConsentRefusalCode(val wire: String) {
    /** No consent was found. */
    Missing("consent_missing"),
    /** The road is not known. */
    RoadUnknown("consent_road_unknown"),
    /** The consent version is zero. */
    VersionZero("consent_version_zero"),
    /** The consent version is too old. */
    VersionTooOld("consent_version_too_old"),
    /**
     * The semicolon ends the entry list; it is required because members follow.
     */
    ;

    /** Whether this refusal says the *stored* standing is bad and should be cleared;
     * `consent_missing` is the plain not-given case. */
    val invalidatesStoredConsent: Boolean
        get() = this == VersionZero || this == VersionTooOld

    companion object {
        /**
         * Returns null for a null wire string or one that matches no entry.
         */
        fun of(wire: String?): TaiConsentRefusalCode? = entries.firstOrNull { it.wire == wire }
    }
}
