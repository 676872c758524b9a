package com.pelriren.wallet.ui.detail

/**
 * display is grouped for reading. copy holds the unaltered string.
 */
internal data class IdentifierBlock(
    val label: String,
    val display: String,
    val copy: String,
)
