package com.pelriren.wallet.net

/** Whether a downloaded manifest may be trusted at all. */
sealed interface ManifestVerdict {
    /**
     * Only this case carries a manifest.
     */
    data class Verified(val manifest: UpdateManifest) : ManifestVerdict

    /**
     * Every refusal carries a reason in why, so callers can report any refusal the same way.
     */
    sealed interface Refused : ManifestVerdict {
        val why: String
    }

    /** Not signed with the embedded key. */
    data class SignatureFailed(override val why: String) : Refused

    data class RolledBack(override val why: String) : Refused

    data class Malformed(override val why: String) : Refused

    /** This build carries no update-signing key. */
    data object NoKey : Refused {
        override val why = "this build carries no update-signing key (the placeholder)"
    }
}
