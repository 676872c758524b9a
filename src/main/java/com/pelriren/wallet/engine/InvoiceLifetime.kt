package com.pelriren.wallet.engine

/**
 * The invoice lifetime as reported by core: adopted here ([adopt]) and read
 * everywhere else ([seconds]).
 *
 * A value at or below zero is refused before it is stored. Until a value is
 * adopted, [seconds] is 7 days.
 */
object InvoiceLifetime {

    /** The lifetime in seconds: 7 days until core's figure has been adopted. */
    @Volatile
    var seconds: Long = INVOICE_LIFE_SECONDS
        private set

    /** Adopt the lifetime reported by core; non-positive figures are refused. */
    fun adopt(fromCore: Long) {
        // A refused figure throws IllegalArgumentException and leaves the current lifetime
        // unchanged.
        require(fromCore > 0) {
            "core reports a $fromCore-second invoice life — refused, not adopted"
        }
        seconds = fromCore
    }

    /** Tests only — restores the 7-day default between cases. */
    internal fun resetForTest() {
        seconds = INVOICE_LIFE_SECONDS
    }
}
