/*
 * Supplies the English text for every Sentences entry. Fixed wording is returned directly as
 * string literals, and wording that depends on data is forwarded unchanged to helper functions in
 * the home and receive packages, or to ConfirmModel and SendModel. Many overrides share their name
 * with the helper they call. Inside this object, an unqualified call would bind to the member
 * itself, so each of those calls spells out the helper's full package path. A caller can swap in
 * another Sentences implementation without this object knowing, since nothing here keeps state.
 */
package com.pelriren.wallet.ui.i18n

import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.ReceiveQuote
import com.pelriren.wallet.ui.send.ConfirmModel
import com.pelriren.wallet.ui.send.SendModel

import java.util.Locale

/**
 * The English defaults. Sentences built from data delegate to the
 * presentation helpers that shape them.
 */
object EnglishSentences : Sentences {
    /**
     * The em dash stands in for a balance figure that is not known, so no digit is drawn that
     * could be misread as a real amount.
     */
    override val unknownBalanceDash: String get() = "—"
    /**
     * This is the typographic minus sign, not the ASCII hyphen. Editors that normalise characters
     * can silently replace it with a hyphen.
     */
    override val trueMinus: String get() = "−"
    /**
     * This is for a node that is ready but has reported no balance. The wording refuses to show a
     * number rather than show zero.
     */
    override val readyWithoutBalance: String get() = "no balance reported yet — a number here would be a guess"
    override val starting: String get() = "starting node…"
    override val syncing: String get() = "syncing…"
    override val deadLaneBody: String get() = "The other side has been offline a long time. Your sats can walk home — review and close."
    /**
     * The title depends on how many channels are dead, so it is a function rather than a fixed
     * property. The full package path keeps the call from resolving back to this member.
     */
    override fun deadLaneTitle(count: Int): String = com.pelriren.wallet.ui.home.deadLaneTitle(count)
    override val setupDoneTitle: String get() = "Your channel is open"
    override val setupDoneBody: String get() = "That was the setup — your wallet now has a road on the lightning network."
    /**
     * Both humanStatus and kindWord forward the payment, or its kind, untouched to the
     * home-package helpers of the same name.
     */
    override fun humanStatus(p: Payment): String = com.pelriren.wallet.ui.home.humanStatus(p)
    override fun kindWord(kind: PaymentKind): String = com.pelriren.wallet.ui.home.kindWord(kind)
    /**
     * The caller supplies the clock reading, so the same payment can get a different suffix from
     * one call to the next.
     */
    override fun statusSuffix(p: Payment, nowEpochSeconds: Long): String = com.pelriren.wallet.ui.home.statusSuffix(p, nowEpochSeconds)
    override val chainCatchingUp: String get() = "network catching up…"
    /**
     * The embedded newline escapes split this caption into three lines. Any new line break must be
     * added the same way.
     */
    override val captionUnified: String get() = "Your receiving code — Lightning and on-chain in one.\nThe sender's wallet picks; the sender chooses the amount.\nWhen a payment needs more room, the provider adds it and keeps a small cut — your record shows exactly what landed."
    /**
     * The bitcoin-only caption has two lines, split the same way as captionUnified.
     */
    override val captionBitcoinOnly: String get() = "Your receiving code — bitcoin, any amount, from the wallet's first minute.\nThe sender chooses the amount."
    override val lightningJoins: String get() = "Lightning joins this code with your first lightning request — the one-time lane setup and its fee are shown there before you share anything."
    override val laneUnreachable: String get() = "Couldn't reach the lane provider — lightning joins this code as soon as it answers."
    override val lanePending: String get() = "Lightning isn't on this code yet — our lane provider isn't live on this network yet. The bitcoin address in this code still works, any amount."
    override val laneUnreachableError: String get() = "couldn't reach the lane provider — try again in a moment"
    override val laneRetryingLabel: String get() = "Trying…"
    override val notificationsDenied: String get() = "Receiving while your phone sleeps works best with notifications on — they're off for satwise right now. Money still arrives, it just waits for you to open the app."
    override val offerFailed: String get() = "Couldn't prepare your receiving code — the network peer isn't answering yet."
    override val tryAgainLabel: String get() = "Try again"
    override val preparingCode: String get() = "preparing your code…"
    /**
     * Both flags pass straight through, so choosing the label for each combination of offer and
     * lane provider happens entirely in the receive helper.
     */
    override fun requestButtonLabel(hasOffer: Boolean, hasJitLsp: Boolean): String = com.pelriren.wallet.ui.receive.requestButtonLabel(hasOffer, hasJitLsp)
    override val amountAsymmetry: String get() = "Lightning enforces this amount — paid on-chain, it's a suggestion the sender can change."
    override val firstReceive: String get() = "Your first lightning payment opens your lane — enter the amount you're expecting, and the one-time setup fee is shown before you share."
    /**
     * The locale is passed in rather than fixed, so how the two sat figures are formatted follows
     * whatever locale the caller chooses.
     */
    override fun laneEducationCaption(minReceiveSats: Long, setupFeeSats: Long, locale: Locale): String = com.pelriren.wallet.ui.receive.laneEducationCaption(minReceiveSats, setupFeeSats, locale)
    override val noOpener: String get() = "This developer network has no automatic channel-opener. Ask a peer to open a channel to this wallet, then receiving works normally."
    override val enterAmount: String get() = "enter an amount in sats"
    override val amountPlaceholder: String get() = "amount in sats"
    override val createInvoiceLabel: String get() = "Create invoice"
    override val preparingInvoice: String get() = "preparing your invoice…"
    override val backToCodeLabel: String get() = "Back to your receiving code"
    override val onchainInsteadLabel: String get() = "Receive on-chain instead…"
    /**
     * The helper may return null, and that null is returned as is. Callers of jitFeeDisclosure
     * must handle the case where there is no sentence.
     */
    override fun jitFeeDisclosure(quote: ReceiveQuote, locale: Locale): String? = com.pelriren.wallet.ui.receive.jitFeeDisclosure(quote, locale)
    /**
     * The fee and the cap arrive with different unit suffixes and are forwarded untouched. This
     * override does no unit conversion of its own.
     */
    override fun feeCapRefusal(feeMsat: Long, capSats: Long, locale: Locale): String = com.pelriren.wallet.ui.receive.feeCapRefusal(feeMsat, capSats, locale)
    /**
     * This receive-side expiry sentence differs from confirmInvoiceExpired below, which adds that
     * nothing was sent. The two are not interchangeable.
     */
    override val receiveInvoiceExpired: String get() = "this invoice has expired — no one can pay it now"
    override val channelOpen: String get() = "Your channel is open — the setup is done."
    override val doneLabel: String get() = "Done"
    override fun celebrationHeadline(paidMsat: Long, locale: Locale): String = com.pelriren.wallet.ui.receive.celebrationHeadline(paidMsat, locale)
    /**
     * As with jitFeeDisclosure, the nullable result passes through unchanged. Both the paid amount
     * and the skim amount go to the helper as given.
     */
    override fun celebrationSkimLine(paidMsat: Long, skimMsat: Long, locale: Locale): String? = com.pelriren.wallet.ui.receive.celebrationSkimLine(paidMsat, skimMsat, locale)
    override val onchainCaption: String get() = "On-chain address — best for larger amounts arriving from exchanges or other wallets. A fresh address is made each time (better privacy)."
    override val onchainAddressFailed: String get() = "couldn't create an address — is the wallet ready?"
    override val makingAddress: String get() = "making a fresh address…"
    /**
     * Each send-refusal sentence from here through confirmInvoiceAmountless states that nothing
     * was sent before saying what to do next.
     */
    override val authRefused: String get() = "couldn't verify it's you — nothing was sent"
    override val amountMissing: String get() = "no amount entered — nothing was sent; type how many sats to send"
    override val feeMissing: String get() = "no network fee set — nothing was sent; pick a speed or type a custom rate"
    override val invoiceNotReady: String get() = "the invoice hasn't been read yet — nothing was sent; give it a second and try again"
    override val confirmInvoiceExpired: String get() = "this invoice has expired — nothing was sent; ask them for a fresh one"
    override val confirmInvoiceAmountless: String get() = "this invoice names no amount — nothing was sent; satwise can't fill one in yet. Ask them for an invoice with the amount on it."
    /**
     * amountNeededHint repeats the tail of amountMissing, and feeNeededHint repeats the tail of
     * feeMissing. Editing one without the other lets the hint and the refusal drift apart.
     */
    override val amountNeededHint: String get() = "type how many sats to send"
    override val feeNeededHint: String get() = "pick a speed or type a custom rate"
    /**
     * This calls a member of ConfirmModel whose name differs from this override, so no
     * qualification is needed to avoid recursion.
     */
    override fun onchainOverBalance(availableSats: Long, locale: Locale): String = ConfirmModel.onchainOverBalanceSentence(availableSats, locale)
    override val failedFallback: String get() = "the payment couldn't be completed — your funds are safe"
    override val fundsSafe: String get() = "Your funds are safe — nothing left your wallet."
    /**
     * notePromptLocal and notePromptTravels split on who can read the text. notePromptLocal is
     * private to the user, while notePromptTravels reaches the recipient.
     */
    override val notePromptLocal: String get() = "note — only you see it (optional)"
    override val notePromptTravels: String get() = "message — they'll see it (optional)"
    override val stillPending: String get() = "The network is slow right now — this payment will settle or fail safely; check activity in a moment."
    override val stillPendingOffer: String get() = "This payment hasn't settled yet — it may still complete. Check activity in a moment before trying anything else."
    override val unverified: String get() = "The transaction left this wallet but the network hasn't acknowledged it yet. Check activity shortly."
    /**
     * The id passed to lnAddressOwed goes into the SendModel helper, which builds the whole
     * sentence around it.
     */
    override fun lnAddressOwed(id: String): String = SendModel.lnAddressOwedSentence(id)
    override val withdrawOwed: String get() = "that's an LNURL-withdraw voucher — collecting from vouchers isn't in this Android build yet"
    /**
     * clipboardEmpty and invisiblePaste both end by pointing to Scan as the alternative to
     * pasting.
     */
    override val clipboardEmpty: String get() = "there's nothing to paste — this phone's clipboard has no text right now; copy the invoice, code or address first, or use Scan"
    override val invisiblePaste: String get() = "what you pasted is only invisible characters — nothing a wallet can read; copy the code again, or use Scan"
    override val ownOffer: String get() = "that's this wallet's own receiving code — money can't pay itself; share it with someone else instead"
    /**
     * bip21WrongNetwork and bareWrongNetwork carry the same message. One is for a link and the
     * other for a bare address, so keep the two parallel when editing.
     */
    override val bip21WrongNetwork: String get() = "that link carries a real bitcoin address — but for a different network than this wallet is on; check where it came from"
    override val bip21Unreadable: String get() = "that link doesn't carry a readable bitcoin address — check where it came from"
    override val bip21Empty: String get() = "that link is empty — check what you copied"
    override val bareWrongNetwork: String get() = "that's a real bitcoin address — but for a different network than this wallet is on; check where it came from"
    /**
     * The example name here uses the reserved example domain, so it cannot point at a real wallet.
     */
    override val bareUnreadable: String get() = "that doesn't read as an invoice, address, receiving code, or a name like alex@wallet.example — check what you copied"
    override val numberUnreadable: String get() = "the wallet reported a number this app can't read"
    /**
     * vowUnrecordable explains that recovery words were withheld because the phone could not
     * record the owed backup.
     */
    override val vowUnrecordable: String get() = "this phone couldn't record that a backup is owed, so no recovery words were made — try again"
    override val seedNotInVault: String get() = "this wallet's recovery words aren't in the phone's keystore — restore from your written words"
    /**
     * eraseFilesSurvived and taiMemoryEraseResidue both report an erase that stopped partway. Each
     * tells the user what is still on the phone, then asks them to try again.
     */
    override val eraseFilesSurvived: String get() = "this phone wouldn't let go of the wallet's files — the erase stopped there, and your recovery words are still in this phone's keystore. Try again."
    override val taiMemoryEraseResidue: String get() = "this phone wouldn't let go of what tai remembered — the erase stopped there, and the old wallet's facts are still readable. Try again."
    /**
     * Resolves to the package-level helper in com.pelriren.wallet, not this member; the full path is
     * what keeps it from recursing.
     */
    override fun lookAroundBlind(why: String): String = com.pelriren.wallet.lookAroundBlind(why)
}
