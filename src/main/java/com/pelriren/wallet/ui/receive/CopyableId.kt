package com.pelriren.wallet.ui.receive

/**
 * An identifier with two forms: [display] is what the screen renders; [full] is the value that
 * gets copied.
 */
data class CopyableId(val display: String, val full: String)
