/*
 * One conversation turn on the wire; the route defaults to null.
 */
package com.pelriren.wallet.ui.tai

data class TaiWireTurn(
    val role: String,
    val content: String,
    val route: String? = null,
)
