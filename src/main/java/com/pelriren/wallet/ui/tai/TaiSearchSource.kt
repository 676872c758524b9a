package com.pelriren.wallet.ui.tai

/** One source read while answering. */
data class TaiSearchSource(
    val url: String,
    val title: String?,
    /** The page's age, when known. */
    val pageAge: String?,
    /** `"search"` (a hit), `"fetch"` (a page read in full), or another channel. */
    val via: String,
)
