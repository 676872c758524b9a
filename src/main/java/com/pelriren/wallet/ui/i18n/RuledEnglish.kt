package com.pelriren.wallet.ui.i18n

import com.pelriren.wallet.R

/** The ruled strings, each with its resource id and its English value. */
object RuledEnglish {
    val taiEraseHostedCardTitle = L10n.Ruled(R.string.tai_erase_hosted_card_title, "Erase tai's memory")
    val taiEraseHostedCard1 = L10n.Ruled(
        R.string.tai_erase_hosted_card_1,
        "Every message and every fact is deleted from this phone, and the key that sealed them is destroyed.",
    )
    val taiEraseHostedCard2 = L10n.Ruled(
        R.string.tai_erase_hosted_card_2,
        "Our machine is asked to erase its copy of your chat and the answers it stored.",
    )
    val taiEraseHostedCard3 = L10n.Ruled(
        R.string.tai_erase_hosted_card_3,
        "Questions tai already posted on the public board stay public; no one can take those back.",
    )
    val taiEraseHostedCard4 = L10n.Ruled(R.string.tai_erase_hosted_card_4, "This cannot be undone.")
}
