/*
 * Picks how a detail row is coloured: plain, good or error.
 */
package com.pelriren.wallet.ui.detail

enum class DetailTone { Neutral, Good, Error }
