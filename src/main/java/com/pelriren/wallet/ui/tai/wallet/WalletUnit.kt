package com.pelriren.wallet.ui.tai.wallet

/**
 * The wallet's unit family — one of three. [wire] is the unit's wire token.
 */
enum class WalletUnit(val wire: String) { MSAT("msat"), USD("usd"), COUNT("count") }
