package com.pelriren.wallet.ui.tai

/** Result of a TAI provisioning request. */
sealed interface TaiProvisioningOutcome {
    /**
     * A Bootstrap envelope is ready. [payload] is kept out of [toString] so it
     * never ends up in logs. [mint] is the minted bootstrap material, or null
     * when none was produced.
     */
    data class Bootstrap(val payload: String, val mint: TaiMintedBootstrap? = null) : TaiProvisioningOutcome {
        /**
         * The generated data-class toString would print payload; this override keeps mint and
         * prints a fixed marker in place of payload.
         */
        override fun toString(): String = "Bootstrap(payload=<redacted>, mint=$mint)"
    }

    /** Provisioning was refused, with a reason and an optional code. */
    data class Refused(val why: String, val code: String? = null) : TaiProvisioningOutcome

    /** The TAI could not be reached at all. */
    data class Unreachable(val cause: String? = null) : TaiProvisioningOutcome
}
