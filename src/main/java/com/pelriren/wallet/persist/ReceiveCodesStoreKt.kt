@file:JvmName("ReceiveCodesStoreKt")

package com.pelriren.wallet.persist

/** Schema version of the saved receiving codes. */
const val RECEIVE_CODES_SCHEMA_VERSION: Int = 1

/**
 * Shown when the old copy of the receiving codes could not be moved into the
 * sealed file; the old copy is left untouched.
 */
const val RECEIVE_CODES_MIGRATION_REFUSED_SENTENCE: String =
    "this phone's saved receiving codes could not be moved into their sealed file, " +
        "so the old copy was left untouched and the QR waits for the wallet to wake — no money is in this file"

/** Shown when the saved receiving codes cannot be opened. */
const val RECEIVE_CODES_UNREADABLE_SENTENCE: String =
    "this phone's saved receiving codes could not be opened, so the QR waits for the wallet to wake — " +
        "nothing was changed; no money is in this file"

/** Shown when the saved receiving codes could not be erased. */
const val RECEIVE_CODES_ERASE_REFUSED_SENTENCE: String =
    "this phone wouldn't let go of the saved receiving codes — nothing was erased; try again"
