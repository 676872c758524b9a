package com.pelriren.wallet.net

/**
 * signedAt is compared as text, so only a sortable string format orders correctly.
 */
data class UpdateHighWater(val versionCode: Long, val signedAt: String) {

    /** whether [m] is older than this mark: a lower version code, or the same one signed earlier */
    fun refuses(m: UpdateManifest): Boolean =
        m.versionCode < versionCode ||
            (m.versionCode == versionCode && m.signedAt < signedAt)
}
