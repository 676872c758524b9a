package com.pelriren.wallet.ui.settings

/** A door an update check can open: a label and the URL it leads to. */
data class UpdateDoor(val label: String, val url: String)
