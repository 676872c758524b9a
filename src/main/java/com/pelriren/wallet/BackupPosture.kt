/*
 * Names the three places a seed's backup can stand, including none.
 */
package com.pelriren.wallet

/** Where the seed is backed up, if anywhere. */
enum class BackupPosture {
    DevKeeper,
    Keeper,
    NotBackedUp,
}
