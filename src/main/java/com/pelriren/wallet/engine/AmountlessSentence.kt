package com.pelriren.wallet.engine

/** The one sentence the app shows when an invoice names no amount.
 *
 * Starts with a built-in wording and can be replaced by the wording the core reports. */
object AmountlessSentence {
    /**
     * Volatile so wording adopted on one thread reaches readers on others.
     */
    @Volatile
    private var _text = "this invoice names no amount — pelriren can't fill one in yet. " +
        "Ask them for an invoice with the amount on it."
    val text: String get() = _text

    /** Adopts the core's wording; a blank sentence is refused. */
    fun adopt(fromCore: String) {
        // Throws IllegalArgumentException, keeping the current wording.
        require(fromCore.isNotBlank()) { "core reports a blank amountless sentence — refused, not adopted" }
        _text = fromCore
    }

    /** Restores the built-in wording; for tests only. */
    internal fun resetForTest() {
        // Must match the starting wording above word for word.
        _text = "this invoice names no amount — pelriren can't fill one in yet. Ask them for an invoice with the amount on it."
    }
}
