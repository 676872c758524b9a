package com.pelriren.wallet.ui.tai

/** One lookup tool that failed, with its error code. */
data class TaiSearchFailure(
    val tool: String,
    val errorCode: String,
)
