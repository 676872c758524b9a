/*
 * Covers the Settings path for sweeping in a foreign key. fundSeed lets a test put coins on one
 * derivation path of a key before the app starts, by asking a second wallet to discover that key's
 * paths. The tests open the sweep-in screen, type keys into its first field and wait for the
 * reading it shows. One test picks the seed-entropy reading of HEX with the passphrase used at
 * funding, then scans and sweeps. Another funds the guest address twice mid-review and ends the
 * scan session, to show how a moved chain and a closed session are handled.
 */
package com.pelriren.wallet.ui.seedwelcome

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelriren.wallet.AppRule
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.NETWORK
import com.pelriren.wallet.Root
import com.pelriren.wallet.ShellScreen
import com.pelriren.wallet.faucet
import com.pelriren.wallet.otherWallet
import com.pelriren.wallet.ui.settings.SWEEP_IN_ROW
import com.pelriren.wallet.waitWithMain
import com.pelriren.wallet.walletOnDisk
import com.pelriren.wallet.showsText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Funds the first address of [purpose]'s path of [input], read as [tag], on the stand-in's network; returns that address. */
internal fun fundSeed(context: Context, input: String, tag: String, passphrase: String?, purpose: Int, sats: Long): String = runBlocking {
    val other = otherWallet(context)
    // seedDiscover derives the key's paths on NETWORK. The session it opens is closed at once,
    // because only the sample addresses are needed.
    val found = other.seedDiscover(NETWORK, input, tag, passphrase, null)
    other.seedSessionClose(found.session)
    // first throws if no discovered path has the requested purpose. The returned address is the
    // one the faucet paid, so a test can fund it again later.
    found.paths.first { it.purpose == purpose }.sampleAddress.also { faucet(context, it, sats) }
}

/** Mines whatever the faucet holds, as any wallet's sync on the network does. */
private fun mine(context: Context) = runBlocking { otherWallet(context).sync() }

/** Settings → sweep in another wallet's key: read it, pick a reading, scan, sweep. */
@RunWith(RobolectricTestRunner::class)
class SweepInTest {
    /**
     * guestAddress is assigned inside the AppRule setup, which runs before any test body. It is
     * read only in the moved-chain test.
     */
    private lateinit var guestAddress: String
    private val app = AppRule {
        walletOnDisk(it, fundedSats = 40_000)
        // The tag, passphrase "tide" and purpose 84 must match the reading and passphrase the test
        // later picks on screen. Otherwise the scan looks at a different address and finds
        // nothing.
        guestAddress = fundSeed(it, HEX, "hex-entropy", "tide", purpose = 84, sats = 25_000)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Index 0 is the key input. Index 1 is the passphrase field, which exists only after the
     * passphrase option is tapped.
     */
    private fun field(i: Int = 0) = compose.onAllNodes(hasSetTextAction())[i]

    private fun openSweepIn() {
        // The 40,000-sat balance from setup is the sign that the home screen has loaded, so
        // Settings is clickable.
        compose.waitUntil(20_000) { compose.showsText("40,000") }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText(SWEEP_IN_ROW).performScrollTo().performClick()
    }

    private fun read(input: String, reading: String) {
        // Clearing first keeps each read independent of the text the previous call left behind.
        field().performTextClearance()
        field().performTextInput(input)
        compose.waitUntil(5_000) { compose.showsText(reading) }
    }

    private fun scanTheGuestKeyAndOpenItsSweep() {
        // HEX has two readings, so the scan button stays disabled until one is chosen.
        read(HEX, "This reads 2 ways")
        compose.onNodeWithText("Look for my money").assertIsNotEnabled()
        compose.onNodeWithText("32 hex bytes as seed entropy — the same as 24 recovery words").performScrollTo().performClick()
        // This reveals the second text field, which field(1) then fills with the funding
        // passphrase.
        compose.onNodeWithText("Words came with a passphrase", substring = true).performScrollTo().performClick()
        field(1).performTextInput("tide")
        compose.onNodeWithText("Look for my money").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.showsText("Found it") }
        // The found amount is the 25,000 sats fundSeed put on the purpose-84 path.
        compose.onNodeWithText("Sweep 25,000 sats into this wallet").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.showsText("confirm sweep") }
    }

    @Test
    fun anotherWalletsKeyIsReadScannedAndSweptIn() {
        openSweepIn()
        scanTheGuestKeyAndOpenItsSweep()
        // 25,000 − 252 fee = 24,748 sats reach this wallet.
        compose.onNodeWithText("24,748 sats").assertExists()
        compose.onNodeWithText("confirm sweep").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.showsText("sweep sent") }
        compose.onNodeWithText("done").performScrollTo().performClick()

        // After done, the screen returns to sweep-in, showing either the scan button or the paste
        // prompt.
        compose.waitUntil(5_000) { compose.showsText("Look for my money") || compose.showsText("Paste any key") }
        compose.onNodeWithText("pelriren").performClick()
        // 40,000 from setup + 24,748 swept = 64,748.
        compose.waitUntil(30_000) { compose.showsText("64,748") }
    }

    @Test
    fun eachKindOfKeyReadsAsWhatItIs() {
        openSweepIn()
        // Leading and trailing spaces, a capital letter and a line break inside the phrase still
        // read as 12 words and enable the scan.
        read("  Maple river canyon ember\nquartz lantern orchid falcon velvet timber harbor comet ", "12 recovery words (BIP39)")
        compose.onNodeWithText("Look for my money").assertIsEnabled()
        read("xprv9s21ZrQH143K3QTDL4LXw2F7HEK3wJUD2nW2nRk4stbPy6cq3jPPqjiChkVvvNKmPGJxWUtg6LnF5kejMRNNU3TGtRBeJgk33yuGBxrMPHi", "an extended private key (mainnet)")
        // The mainnet warning must appear for the mainnet extended key and, two lines on, be gone
        // for the test-network one.
        compose.onNodeWithText("This key names MAINNET", substring = true).assertExists()
        read("tprv8ZgxMBicQKsPd9TeAdPADNnSyH9SSUUbTVeFszDE23Ki6TBB5nCefAdHkK8Fm3qMQR6sHwA56zqRmKmxnHk37JkiFzvncDqoKmPWubu7hDF", "an extended private key (test networks)")
        compose.onNodeWithText("This key names MAINNET", substring = true).assertDoesNotExist()
        read("5HueCGU8rMjxEXxiPuD5BDku4MkFqeZyd4dZ1jvhTVqvbTLvyTJ", "old uncompressed kind")
        read("KwdMAjGmerYanjeui5SHS7JkmpZvVipYvB2LJGU1ZxJwYvP98617", "a single key (WIF, modern kind")
        // Doubling HEX gives 128 hex characters, i.e. 64 bytes, which reads only as a BIP32 seed.
        read(HEX + HEX, "64 hex bytes as a BIP32 wallet seed")
        read(HEX, "This reads 2 ways")
        compose.onNodeWithText("32 hex bytes as one bare private key").assertExists()
        // Re-reading HEX must again leave the scan disabled, since no reading has been picked on
        // this pass.
        compose.onNodeWithText("Look for my money").assertIsNotEnabled()
        field().performTextClearance()
        field().performTextInput("not a key at all")
        compose.waitUntil(5_000) { compose.showsText("That doesn't read as recovery words") }
    }

    @Test
    fun aMovedChainIsRequotedOnceAndAnEndedScanIsRunAgain() {
        openSweepIn()
        scanTheGuestKeyAndOpenItsSweep()

        // Paying the guest address again and mining during review changes the coins under the open
        // quote.
        faucet(app.context, guestAddress, 5_000)
        mine(app.context)
        compose.onNodeWithText("confirm sweep").performScrollTo().performClick()
        // On the first move, confirming re-quotes instead of sending: 25,000 + 5,000 from 2 coins,
        // with a note that the chain moved.
        compose.waitUntil(10_000) { compose.showsText("moving 30,000 sats from 2 coins") }
        compose.onNodeWithText("the chain moved while you were reviewing", substring = true).assertExists()

        faucet(app.context, guestAddress, 7_000)
        mine(app.context)
        compose.onNodeWithText("confirm sweep").performScrollTo().performClick()
        // A second move during the new review is not re-quoted again. The sweep fails, and try
        // again quotes 25,000 + 5,000 + 7,000 = 37,000 from 3 coins.
        compose.waitUntil(10_000) { compose.showsText("the sweep didn't go through") }
        compose.onNodeWithText("the chain moved since that quote", substring = true).assertExists()
        compose.onNodeWithText("try again").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.showsText("moving 37,000 sats from 3 coins") }

        val screen = Root.get(app.context).model.shellScreen.value as ShellScreen.SweepInConfirm
        // The confirm screen's live guest session is captured so it can be ended from outside the
        // UI.
        val ended = screen.guest.session.value!!
        runBlocking { Root.get(app.context).model.engine.seedSessionClose(ended) }
        compose.onNodeWithText("confirm sweep").performScrollTo().performClick()
        // Confirming with an ended session must start a new scan session, different from the
        // closed one, and return the confirm phase to Reviewing. Only then does the next confirm
        // send.
        compose.waitWithMain(20_000) { screen.guest.session.value.let { it != null && it != ended } && screen.confirm.phase.value == SweepConfirmPhase.Reviewing }
        compose.onNodeWithText("confirm sweep").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.showsText("sweep sent") }
    }

    private companion object {
        const val HEX = "7f3a9c21e4b05d8816c2f0a9b3e7d4c15a6b8e9f0d1c2b3a4958677a6b5c4d3e"
    }
}
