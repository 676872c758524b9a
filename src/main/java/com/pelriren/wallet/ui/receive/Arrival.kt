package com.pelriren.wallet.ui.receive

/**
 * A received payment. [skimMsat] is the part of it that was skimmed off.
 */
data class Arrival(val paidMsat: Long, val paidKey: String, val skimMsat: Long)
