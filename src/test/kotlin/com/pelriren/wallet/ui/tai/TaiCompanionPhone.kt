/*
 * Builds the phone's tai objects without any UI: a key vault, sealed files under filesDir/wire, a
 * bond store, a companion client, and the pairing and chat models. The wire tests call these
 * objects directly. The bond is restored in the constructor, so a second instance over the same
 * context reads what the first one sealed; this is how a restart is simulated. pair must run
 * before ask, since the chat needs a bond.
 */
package com.pelriren.wallet.ui.tai

import android.content.Context
import com.pelriren.stubs.StandInCompanion
import com.pelriren.wallet.ui.tai.wire.FileOpSeqStore
import com.pelriren.wallet.ui.tai.wire.FileSessionStore
import com.pelriren.wallet.ui.tai.wire.KeystoreStaticKeyVault
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The phone's tai pieces as Root and AppModel build them, over the test's app files and key store. */
class TaiCompanionPhone(context: Context) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val vault = KeystoreStaticKeyVault(context)
    private val wireDir = context.filesDir.resolve("wire").apply { mkdirs() }
    /**
     * restore runs once, at construction, so a link saved by an earlier instance is current at
     * once.
     */
    val bond = TaiCompanionLinkStore(SealedFileStore(wireDir.resolve("bond-v1.sealed"), "bond", vault)).also { it.restore() }
    val client = HttpTaiCompanionClient(
        staticKeys = vault,
        sessionStore = FileSessionStore(wireDir.resolve("session-v1.sealed"), vault),
        opSeqStore = FileOpSeqStore(wireDir.resolve("op-seq-v1.sealed"), vault),
        onRelayDiscovered = { bond.adoptDiscoveredRelay(it) },
    )
    val pairing = CompanionPairingModel(client, scope, bond)
    val chat = TaiChatModel(client, bond, scope, digDeeperPollEverySeconds = TaiDigDeeperWire.POLL_SECS)

    /** Pairs with a pasted offer, the companion approving on its side. */
    suspend fun pair(companion: StandInCompanion): TaiCompanionLink {
        // Lets confirmAndAwait finish without the test approving by hand.
        companion.autoApprove = true
        pairing.setPasted(companion.offerPairing())
        check(pairing.pairAndAwait()) { "pairing didn't start" }
        check(pairing.confirmAndAwait()) { pairing.errorText.value ?: "nothing to confirm" }
        // A null bond after a confirm that reported success fails with the pairing error text, if
        // any.
        return bond.current() ?: error(pairing.errorText.value ?: "not paired")
    }

    /** Sends [text] from the chat and returns tai's turn. */
    suspend fun ask(text: String): TaiTurn {
        chat.setInput(text)
        // Only a successful send is followed by reading the last turn as tai's reply.
        check(chat.sendAndAwait()) { "not sent" }
        return chat.turns.value.last()
    }
}
