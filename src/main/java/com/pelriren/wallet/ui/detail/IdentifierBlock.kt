/*
 * Holds an identifier's spaced display text and its raw copy text.
 */
package com.pelriren.wallet.ui.detail

data class IdentifierBlock(
    val label: String,
    val display: String,
    val copy: String,
)
