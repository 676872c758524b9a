package com.pelriren.wallet.ui.tai

/** Which side of the chat a turn belongs to. */
enum class TaiRole { USER, TAI }
