package com.pelriren.wallet

import android.content.Context
import com.pelriren.wallet.engine.RealWalletEngine
import com.pelriren.wallet.persist.KeystoreSeedVault
import java.io.File
import kotlinx.coroutines.runBlocking

/** The network the app runs on in this build (ProductionLane). */
const val NETWORK = "mutinynet"

/** Twelve words the app and the core stand-in accept. */
const val WORDS = "maple river canyon ember quartz lantern orchid falcon velvet timber harbor comet"
const val OTHER_WORDS = "willow cedar glacier pebble saddle island copper meadow bronze needle autumn dawn"

/** The core stand-in's network folder for the app's wallet (beside its data folder). */
fun networkDir(context: Context): File = context.filesDir.resolve("stub-network")

/** Credits [sats] to [address] at the next sync of a wallet on the stand-in's network. */
fun faucet(context: Context, address: String, sats: Long) =
    networkDir(context).resolve("faucet").let { it.mkdirs(); it.resolve(address).writeText("$sats") }

/**
 * Lays a wallet on disk as the app leaves one after it was created and backed up: its words in
 * the seed vault and the core's files in the wallet folder, with [fundedSats] on chain and
 * [lightningSats] paid in over Lightning (the lane opens its channel and keeps its setup fee).
 */
fun walletOnDisk(context: Context, words: String = WORDS, fundedSats: Long = 0, lightningSats: Long = 0) = runBlocking {
    KeystoreSeedVault(context, NETWORK).store(words, null)
    val engine = RealWalletEngine()
    engine.open(context.filesDir.resolve(walletDirName(NETWORK)).path, NETWORK, words)
    if (fundedSats > 0) {
        faucet(context, engine.onchainAddress(), fundedSats)
        engine.sync()
    }
    if (lightningSats > 0) {
        faucet(context, engine.decodeBolt11(engine.receiveBolt11(lightningSats, "").invoice).paymentHash, lightningSats)
        engine.sync()
    }
    engine.stop()
}

/** Another wallet on the same stand-in network, in its own folder, for the other side of a payment. */
fun otherWallet(context: Context, words: String = OTHER_WORDS): RealWalletEngine = runBlocking {
    RealWalletEngine().also { it.open(context.filesDir.resolve("other-wallet").path, NETWORK, words) }
}
