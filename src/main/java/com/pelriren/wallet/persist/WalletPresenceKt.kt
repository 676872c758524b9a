@file:JvmName("WalletPresenceKt")

package com.pelriren.wallet.persist

import java.io.File

/**
 * Whether this data directory already holds wallet data: true when any of the
 * known wallet files or directories exists in it.
 */
fun walletDataPresent(dataDir: File): Boolean =
    listOf("mnemonic.txt", "ldk_node_data.sqlite", "fs_store", "logs", "event-ledger.txt")
        .any { File(dataDir, it).exists() }
