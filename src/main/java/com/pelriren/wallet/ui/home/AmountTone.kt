/*
 * Three-way tone choice that ActivityRowDisplay carries for each row's amount.
 */
package com.pelriren.wallet.ui.home

enum class AmountTone { Arrived, Neutral, Muted }
