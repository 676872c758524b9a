/*
 * Reports whether one message mentions money or the wallet. It splits the lowercased text into
 * letter-and-digit words and looks each word up in a fixed term set.
 */
package com.pelriren.wallet.ui.tai.wallet

/**
 * Whole-word money/wallet intent match on a single message.
 */
object WalletIntent {
    val MONEY_TERMS: Set<String> = setOf(
        "spend", "spent", "fees", "fee", "sats", "sat", "bitcoin", "btc", "balance",
        "transactions", "payments", "paid", "income", "earn", "cost", "costs", "wallet",
        "received", "sent",
    )

    /** True when the message contains a money/wallet term as a whole word or hashtag body. */
    fun matches(message: String): Boolean {
        val word = StringBuilder()
        // Any non-alphanumeric character ends a word, so "#fees" and "fee," match while "spending"
        // or "feed" do not. The appended space flushes the last word.
        for (c in (message.lowercase()) + " ") {
            if (c.isLetterOrDigit()) {
                word.append(c)
            } else {
                if (word.toString() in MONEY_TERMS) return true
                word.setLength(0)
            }
        }
        return false
    }
}
