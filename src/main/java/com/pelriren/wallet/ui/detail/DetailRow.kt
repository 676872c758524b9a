/*
 * Holds one labelled value shown on the detail screen, with its tone.
 */
package com.pelriren.wallet.ui.detail

data class DetailRow(
    val label: String,
    val value: String,
    val tone: DetailTone = DetailTone.Neutral,
)
