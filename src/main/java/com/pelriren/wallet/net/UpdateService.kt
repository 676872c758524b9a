package com.pelriren.wallet.net

/** Source of the update verdict. */
interface UpdateService {
    /** The cached verdict. */
    fun cached(): UpdateVerdict

    /** Checks for an update and returns the resulting verdict. */
    suspend fun check(): UpdateVerdict
}

/**
 * Judges [manifest] against the installed version: below the supported minimum, an update
 * available, or up to date.
 */
fun judgeUpdate(
    manifest: UpdateManifest,
    installedVersionCode: Long,
    nowMillis: Long,
): UpdateVerdict = when {
    // Checked first, since an install below the minimum also has an update available. With
    // installed 3, minimum 5 and version 7, the verdict is BelowMinimum.
    installedVersionCode < manifest.minSupportedVersionCode ->
        UpdateVerdict.BelowMinimum(manifest, installedVersionCode, nowMillis)
    // A manifest equal to or older than the install yields UpToDate.
    manifest.versionCode > installedVersionCode ->
        UpdateVerdict.Available(manifest, installedVersionCode, nowMillis)
    else -> UpdateVerdict.UpToDate(manifest, installedVersionCode, nowMillis)
}
