@file:JvmName("WalletEngineKt")

package com.pelriren.wallet.engine

/** What the app says about an invoice that names no amount. */
const val AMOUNTLESS_INVOICE_SENTENCE =
    "this invoice names no amount — pelriren can't fill one in yet. Ask them for an invoice with the amount on it."

/** A Lightning invoice is good for a week. */
const val INVOICE_LIFE_SECONDS = 604_800L

/** What the refusal of an impossible number says. */
const val NUMBER_UNREADABLE = "the wallet reported a number this app can't read"

/** Real message or the calm fallback. */
val Throwable.humanMessage: String
    get() = message?.takeUnless(String::isBlank) ?: "something went wrong — try again"

/** `null` for a null or blank string, the string otherwise. */
internal fun String?.blankToNull(): String? = takeUnless { it.isNullOrBlank() }

/**
 * Where a core amount crosses into the app's signed-Long domain: a value past
 * [Long.MAX_VALUE] is refused with [EngineException.Wallet], never wrapped.
 */
internal fun ULong.toSeamLong(): Long =
    toLong().takeUnless { it < 0 } ?: throw EngineException.Wallet(NUMBER_UNREADABLE)

/** The `UInt` sibling: a value past [Int.MAX_VALUE] is refused, never wrapped. */
internal fun UInt.toSeamInt(): Int =
    toInt().takeUnless { it < 0 } ?: throw EngineException.Wallet(NUMBER_UNREADABLE)
