package com.pelriren.wallet.net

/**
 * The outcome of one update check. A **sealed** type so every branch is a name the
 * UI must account for.
 */
sealed interface UpdateVerdict {

    /** Nothing known yet — an initial state that is never a result of a check. */
    data object NotChecked : UpdateVerdict

    /** A newer build is published. */
    data class Available(
        val manifest: UpdateManifest,
        val installedVersionCode: Long,
        val checkedAtMillis: Long
    ) : UpdateVerdict

    /** Reachable, verified, and this build is the latest published. */
    data class UpToDate(
        val manifest: UpdateManifest,
        val installedVersionCode: Long,
        val checkedAtMillis: Long
    ) : UpdateVerdict

    /** The host answered, the manifest verified, but this build is below the floor. */
    data class BelowMinimum(
        val manifest: UpdateManifest,
        val installedVersionCode: Long,
        val checkedAtMillis: Long
    ) : UpdateVerdict

    /** The check was refused under the Tor policy. */
    data object TorRefused : UpdateVerdict

    /** Fetched, but verification failed. The reason travels with the verdict. */
    data class Refused(val reason: ManifestVerdict.Refused) : UpdateVerdict

    /** The host answered but no manifest is there yet; installed build still works. */
    data object NotPublished : UpdateVerdict

    /** Fetch failed. Not fatal. */
    data class Unreachable(val cause: String? = null) : UpdateVerdict
}
