package com.pelriren.wallet.ui.tai

/** The verdict ([bondKey], [verdict]) last recorded, held whole — bond key and verdict only ever swap together. */
data class TaiRoadMark(val bondKey: String?, val verdict: TaiRoadVerdict) {
    /** The mark still describes [link] (same bond), else null — a swapped-out link shows bare, never a stranger's verdict. */
    fun verdictFor(link: TaiCompanionLink): TaiRoadVerdict? =
        if (bondKey == link.companionStaticPub) verdict else null
}
