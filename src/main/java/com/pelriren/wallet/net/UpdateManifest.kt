/*
 * Describes an offered update; UpdateHighWater.refuses compares its versionCode first, then
 * signedAt by plain string order.
 */
package com.pelriren.wallet.net

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val minSupportedVersionCode: Long,
    val signedAt: String,
)
