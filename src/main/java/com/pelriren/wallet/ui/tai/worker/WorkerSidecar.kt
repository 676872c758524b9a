package com.pelriren.wallet.ui.tai.worker

/** The storage behind the payout store: one text record that can be loaded, saved and burned. */
interface WorkerSidecar {

    /**
     * Removes the record. stands() reports whether it is still there afterwards.
     */
    fun burn()

    /** The sidecar's own refusal, if any. */
    val refusal: String?
        get() = null

    /**
     * Null means no record, which the store reads as the empty book.
     */
    fun load(): String?

    fun save(text: String)

    /** Whether the record still stands after a burn. */
    fun stands(): Boolean = false
}
