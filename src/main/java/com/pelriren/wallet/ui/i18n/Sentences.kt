package com.pelriren.wallet.ui.i18n

import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.ReceiveQuote
import java.util.Locale

/** Every user-facing sentence the screens draw, one member each; [EnglishSentences] is the default. */
interface Sentences {
    val unknownBalanceDash: String
    val trueMinus: String
    val readyWithoutBalance: String
    val starting: String
    val syncing: String
    val deadLaneBody: String
    fun deadLaneTitle(count: Int): String
    val setupDoneTitle: String
    val setupDoneBody: String
    fun humanStatus(p: Payment): String
    fun kindWord(kind: PaymentKind): String
    fun statusSuffix(p: Payment, nowEpochSeconds: Long): String
    val chainCatchingUp: String
    val captionUnified: String
    val captionBitcoinOnly: String
    val lightningJoins: String
    val laneUnreachable: String
    val lanePending: String
    val laneUnreachableError: String
    val laneRetryingLabel: String
    val notificationsDenied: String
    val offerFailed: String
    val tryAgainLabel: String
    val preparingCode: String
    fun requestButtonLabel(hasOffer: Boolean, hasJitLsp: Boolean): String
    val amountAsymmetry: String
    val firstReceive: String
    fun laneEducationCaption(minReceiveSats: Long, setupFeeSats: Long, locale: Locale): String
    val noOpener: String
    val enterAmount: String
    val amountPlaceholder: String
    val createInvoiceLabel: String
    val preparingInvoice: String
    val backToCodeLabel: String
    val onchainInsteadLabel: String
    fun jitFeeDisclosure(quote: ReceiveQuote, locale: Locale): String?
    fun feeCapRefusal(feeMsat: Long, capSats: Long, locale: Locale): String
    val receiveInvoiceExpired: String
    val channelOpen: String
    val doneLabel: String
    fun celebrationHeadline(paidMsat: Long, locale: Locale): String
    fun celebrationSkimLine(paidMsat: Long, skimMsat: Long, locale: Locale): String?
    val onchainCaption: String
    val onchainAddressFailed: String
    val makingAddress: String
    val authRefused: String
    val amountMissing: String
    val feeMissing: String
    val invoiceNotReady: String
    val confirmInvoiceExpired: String
    val confirmInvoiceAmountless: String
    val amountNeededHint: String
    val feeNeededHint: String
    fun onchainOverBalance(availableSats: Long, locale: Locale): String
    val failedFallback: String
    val fundsSafe: String
    val notePromptLocal: String
    val notePromptTravels: String
    val stillPending: String
    val stillPendingOffer: String
    val unverified: String
    fun lnAddressOwed(id: String): String
    val withdrawOwed: String
    val clipboardEmpty: String
    val invisiblePaste: String
    val ownOffer: String
    val bip21WrongNetwork: String
    val bip21Unreadable: String
    val bip21Empty: String
    val bareWrongNetwork: String
    val bareUnreadable: String
    val numberUnreadable: String
    val vowUnrecordable: String
    val seedNotInVault: String
    val eraseFilesSurvived: String
    val taiMemoryEraseResidue: String
    fun lookAroundBlind(why: String): String
}
