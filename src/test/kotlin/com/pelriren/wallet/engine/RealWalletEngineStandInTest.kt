package com.pelriren.wallet.engine

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** RealWalletEngine over the core stand-in (stubs/pelriren_ffi); wallets beside each other share its network folder. */
class RealWalletEngineStandInTest {
    private val root: File = Files.createTempDirectory("stand-in").toFile()

    /**
     * Opens the wallet in root/name on mutinynet; every test calls it from runBlocking because
     * open suspends.
     */
    private suspend fun wallet(name: String, words: String) =
        RealWalletEngine().also { it.open(File(root, name).path, "mutinynet", words) }

    /**
     * Writes the sat count as text into a file named by the key; sync treats an address and a
     * payment hash alike here.
     */
    private fun faucet(name: String, sats: Long) =
        File(root, "stub-network/faucet").let { it.mkdirs(); File(it, name).writeText("$sats") }

    @AfterTest
    fun tidy() {
        root.deleteRecursively()
    }

    @Test
    fun openedWalletReadsItsBalances() = runBlocking {
        val a = wallet("a", A_WORDS)
        assertTrue(File(root, "a/mnemonic.txt").exists())
        assertEquals(A_WORDS, a.seedPhrase())
        // Only the node id's length is checked: 66 characters.
        assertEquals(66, a.nodeId()!!.length)
        assertEquals(0L, a.balances()!!.onchainSats)
        // Before the sync the on-chain balance is still 0; after it, it reads 40,000 and Lightning
        // stays at 0.
        faucet(a.onchainAddress(), 40_000)
        a.sync()
        val b = a.balances()!!
        assertEquals(40_000L, b.onchainSats)
        assertEquals(0L, b.lightningSats)
    }

    @Test
    fun invoicePaidByAnotherWalletReachesItsPayee() = runBlocking {
        val a = wallet("a", A_WORDS)
        val b = wallet("b", B_WORDS)
        // Gives b Lightning funds first: b's 50,000-sat invoice is decoded for its payment hash,
        // and the faucet file is keyed by that hash.
        faucet(a.decodeBolt11(b.receiveBolt11(50_000, "top up").invoice).paymentHash, 50_000)
        b.sync()
        val invoice = a.receiveBolt11(20_000, "coffee").invoice
        val hash = b.decodeBolt11(invoice).paymentHash
        assertEquals(hash, b.sendBolt11(invoice))
        // Drains a's events, waiting up to 2,000 each, until a PaymentReceived arrives; a null
        // ends the loop and makes the cast below fail.
        var event: EngineEvent?
        do event = a.nextEvent(2_000) while (event != null && event !is EngineEvent.PaymentReceived)
        assertEquals(hash, (event as EngineEvent.PaymentReceived).paymentKey)
        assertEquals(InvoiceFate.Settled, a.invoiceFate(hash))
        assertEquals(PaymentStatus.Succeeded, a.paymentHistory().single { it.key == hash }.status)
        // Integer division turns the received millisats into whole sats, e.g. 20,000,000 msat
        // gives 20,000.
        assertEquals(event.amountMsat / 1000, a.balances()!!.lightningSats)
    }

    @Test
    fun onchainSendReachesTheOtherWallet() = runBlocking {
        val a = wallet("a", A_WORDS)
        val b = wallet("b", B_WORDS)
        faucet(a.onchainAddress(), 100_000)
        a.sync()
        val txid = a.sendOnchain(b.onchainAddress(), 30_000, 2)
        assertTrue(a.confirmBroadcast(txid))
        // b's balance is read with no sync of b, right after confirmBroadcast.
        assertEquals(30_000L, b.balances()!!.onchainSats)
        assertEquals(PaymentKind.Onchain, b.paymentHistory().single { it.key == txid && it.inbound }.kind)
        // 2 × (11 + 68 + 62) = 282, so a is left with 100,000 − 30,000 − 282 = 69,718.
        assertEquals(100_000L - 30_000 - 2 * (11 + 68 + 62), a.balances()!!.onchainSats)
    }

    @Test
    fun sendBeyondTheBalanceIsRefused() = runBlocking {
        val a = wallet("a", A_WORDS)
        val b = wallet("b", B_WORDS)
        // a was never funded, so paying b's 5,000-sat invoice must throw EngineException.Wallet;
        // the message is also passed as the assertion's failure text.
        val refusal = assertFailsWith<EngineException.Wallet> { a.sendBolt11(b.receiveBolt11(5_000, "").invoice) }
        assertTrue(refusal.message!!.startsWith("not enough funds"), refusal.message)
    }

    private companion object {
        /**
         * Same words as WORDS and OTHER_WORDS in TestWallets.
         */
        const val A_WORDS = "maple river canyon ember quartz lantern orchid falcon velvet timber harbor comet"
        const val B_WORDS = "willow cedar glacier pebble saddle island copper meadow bronze needle autumn dawn"
    }
}
