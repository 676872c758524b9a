package com.pelriren.money

/**
 * A run of inline markdown styling within one line of text.
 */
data class TaiInlineRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val strike: Boolean = false,
    /**
     * Non-null ⇒ a markdown link target.
     */
    val linkUrl: String? = null,
)
