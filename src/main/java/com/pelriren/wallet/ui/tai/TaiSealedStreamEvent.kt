package com.pelriren.wallet.ui.tai

/** Progress of a streamed sealed reply: the answer so far, or word that what was shown is void. */
sealed interface TaiSealedStreamEvent {
    data class Delta(val text: String) : TaiSealedStreamEvent

    data object Reset : TaiSealedStreamEvent
}
