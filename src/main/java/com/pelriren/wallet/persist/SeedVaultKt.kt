@file:JvmName("SeedVaultKt")

package com.pelriren.wallet.persist

/** Plain sentences for the UI — never stack traces. */
const val SEED_LOAD_REFUSED = "the recovery words couldn't be read from this phone's secure keystore"
/**
 * Shown whenever the seed file survives an erase, whatever became of the key; a gone file with a
 * kept key reports nothing.
 */
const val SEED_ERASE_REFUSED =
    "this phone wouldn't let go of the recovery words — the erase stopped there, and the words are still " +
        "readable from its keystore. Try again."

/**
 * The seed-erase verdict: a refused erase must never report "erased".
 * Returns the refusal sentence while the seed file is still there, or null
 * once it is gone.
 */
fun seedEraseRefusal(fileGone: Boolean, keyGone: Boolean): String? =
    if (!fileGone) SEED_ERASE_REFUSED else null
