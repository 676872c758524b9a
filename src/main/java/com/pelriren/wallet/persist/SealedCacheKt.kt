@file:JvmName("SealedCacheKt")

package com.pelriren.wallet.persist

import java.io.File

/**
 * Keystore alias for the key that seals the cached files (payment sidecar and
 * saved receiving codes); regtest gets its own alias.
 */
fun sealedCacheAlias(network: String): String =
    if (network == "regtest") "pelriren-sealed-cache-regtest-v1" else "pelriren-sealed-cache-v1"

/**
 * Both sealed caches live in this one directory under filesDir.
 */
fun sealedCacheDir(filesDir: File): File = File(filesDir, "sealed")

/**
 * The network goes into each file name, so networks never share a cache file, e.g.
 * payment-sidecar-regtest.bin.
 */
fun sealedSidecarFile(filesDir: File, network: String): File =
    File(sealedCacheDir(filesDir), "payment-sidecar-$network.bin")

/** The older plaintext JSON sidecar location. */
fun legacySidecarFile(filesDir: File, network: String): File =
    File(filesDir, "payment-sidecar-$network.json")

/**
 * Same naming as the sidecar: receive-codes-regtest.bin for regtest.
 */
fun sealedReceiveCodesFile(filesDir: File, network: String): File =
    File(sealedCacheDir(filesDir), "receive-codes-$network.bin")

// Refusal sentences — plain sentences for the user, never stack traces. Each
// one tells what remains readable behind the refusal.
const val SEALED_CACHE_ERASE_REFUSED_SIDECAR: String =
    "this phone wouldn't let go of the old wallet's payment notes — the erase stopped there, " +
        "and its names and notes are still readable. Try again."
const val SEALED_CACHE_ERASE_REFUSED_CODES: String =
    "this phone wouldn't let go of the old wallet's receiving codes — the erase stopped there, " +
        "and its QR could still be painted. Try again."
const val SEALED_CACHE_ERASE_REFUSED_BOTH: String =
    "this phone wouldn't let go of the old wallet's payment notes and receiving codes — " +
        "the erase stopped there, and both are still readable. Try again."

/**
 * The coordinated-erase verdict: once the shared key is gone every sealed
 * cache is undecryptable, so a residual file is harmless. Otherwise every file
 * must actually be gone.
 *
 * Returns null when there is nothing to report, or the one refusal sentence
 * that tells what remains.
 */
fun sealedCacheEraseRefusal(sidecarGone: Boolean, codesGone: Boolean, keyGone: Boolean): String? {
    if (keyGone) return null
    return when {
        sidecarGone && codesGone -> null
        // The both-left case is checked before the single cases, so the sidecar-only sentence
        // below means the codes are gone.
        !sidecarGone && !codesGone -> SEALED_CACHE_ERASE_REFUSED_BOTH
        !sidecarGone -> SEALED_CACHE_ERASE_REFUSED_SIDECAR
        else -> SEALED_CACHE_ERASE_REFUSED_CODES
    }
}
