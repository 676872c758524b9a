package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletRecord
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost

/**
 * One turn of the transcript: its role, its own text, and the metadata
 * kept alongside it (route, timestamp, pick note, search trail, cost).
 */
data class TaiTurn(
    val id: String,
    val role: TaiRole,
    val text: String,
    val route: String?,
    val unixTime: Long,
    val pickNote: String? = null,
    val search: TaiSearchTrail? = null,
    val webSearches: Long? = null,
    val cost: WalletTurnCost? = null,
    val wallet: WalletRecord? = null,
    val escalation: String? = null,
    val hireNote: String? = null,
    val model: String? = null,
)
