package com.pelriren.wallet.ui.tai

/**
 * The chat's visible surfaces; moving between them is navigation over live wallet state.
 */
internal enum class TaiScreen { CHAT, PAIRING, MEMORY, PICKER, LEDGER, ENVELOPE, SETUP, PRIVACY }
