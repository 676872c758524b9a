package com.pelriren.wallet.ui.send

import com.pelriren.money.isolatedNameSpan
import com.pelriren.wallet.engine.AddressVerdict
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.engine.humanMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The Send flow's state holder: it holds the paste text, routes it, and either proposes a
 * plan or shows a refusal sentence. It never sends anything itself.
 */
class SendModel(
    private val engine: WalletEngine,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val isOwnOffer: (String) -> Boolean = { false },
) {
    private val _pasteText = MutableStateFlow("")
    val pasteText: StateFlow<String> = _pasteText.asStateFlow()

    private val _routeError = MutableStateFlow<String?>(null)
    val routeError: StateFlow<String?> = _routeError.asStateFlow()

    private val _plan = MutableStateFlow<SendPlan?>(null)
    val plan: StateFlow<SendPlan?> = _plan.asStateFlow()

    fun onPasteChanged(text: String) {
        _pasteText.value = text
        // Editing the paste drops the refusal but keeps any proposed plan.
        _routeError.value = null
    }

    /** Empties the paste buffer, which also drops any refusal shown for the old input. */
    fun clear() {
        onPasteChanged("")
    }

    /** Called when the clipboard has no text; shows the empty-clipboard sentence. */
    fun pasteUnavailable() {
        _routeError.value = CLIPBOARD_EMPTY_SENTENCE
    }

    /** Routes the paste and proposes a plan — never executes one: nothing here sends. */
    fun review() {
        // Returns at once; the outcome arrives later through routeError or plan.
        scope.launch { reviewNow() }
    }

    /** Clears the proposed plan; the paste stays. */
    fun consumePlan() {
        _plan.value = null
    }

    internal suspend fun reviewNow() {
        when (val route = routePaste(_pasteText.value, isOwnOffer)) {
            is PasteRoute.Empty -> {
                // Blank input stays quiet; non-blank input that still routes to empty
                // is only invisible characters and gets a visible sentence.
                if (_pasteText.value.isNotBlank()) refuse(INVISIBLE_PASTE_SENTENCE)
            }
            is PasteRoute.Refused -> refuse(route.sentence)
            is PasteRoute.Invoice -> propose(SendPlan.Invoice(route.invoice))
            is PasteRoute.Offer -> propose(SendPlan.Offer(route.offer))
            is PasteRoute.LnAddress -> refuse(lnAddressOwedSentence(route.id))
            is PasteRoute.Withdraw -> refuse(WITHDRAW_OWED_SENTENCE)
            is PasteRoute.OnchainCandidate -> classify(route)
        }
    }

    /** Asks the engine to classify an on-chain address before any plan is proposed. */
    private suspend fun classify(candidate: PasteRoute.OnchainCandidate) {
        val verdict: AddressVerdict = try {
            // The engine call runs on the io dispatcher; state writes then return to main through
            // propose or refuse.
            withContext(io) { engine.classifyAddress(candidate.address) }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope ends the review; the general catch below would
            // otherwise turn cancellation into a refusal sentence.
            throw e
        } catch (e: Exception) {
            // Any other classification failure becomes a visible refusal, and no plan is proposed.
            refuse(e.humanMessage)
            return
        }
        // A null sentence means the verdict allows this address to be proposed.
        onchainRefusal(candidate.fromBip21, verdict)?.let { sentence ->
            refuse(sentence)
            return
        }
        propose(SendPlan.Onchain(candidate.address, candidate.prefillSats))
    }

    private suspend fun propose(plan: SendPlan) = withContext(main) {
        // The old refusal is cleared first, so a plan never shows beside a stale sentence.
        _routeError.value = null
        _plan.value = plan
    }

    // Only the sentence is set; a plan proposed earlier stays until consumePlan.
    private suspend fun refuse(sentence: String) =
        withContext(main) { _routeError.value = sentence }

    companion object {
        const val CLIPBOARD_EMPTY_SENTENCE =
            "there's nothing to paste — this phone's clipboard has no text right now; " +
                "copy the invoice, code or address first, or use Scan"

        const val INVISIBLE_PASTE_SENTENCE =
            "what you pasted is only invisible characters — nothing a wallet can read; " +
                "copy the code again, or use Scan"

        const val WITHDRAW_OWED_SENTENCE =
            "that's an LNURL-withdraw voucher — collecting from vouchers isn't in this " +
                "Android build yet"

        fun lnAddressOwedSentence(id: String): String =
            "${isolatedNameSpan(id)} is a payment name — this Android build can't pay names " +
                "yet; ask them for an invoice or receiving code instead"
    }
}
