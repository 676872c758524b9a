package com.pelriren.wallet.ui.coin

import androidx.compose.ui.unit.Dp
import com.pelriren.wallet.R

/**
 * Denomination picks the right coin artwork and a sensible mm rendering size.
 */
enum class Denomination(val drawableRes: Int, val diameterMm: Double, val label: String) {
    Stater(R.drawable.coin_stater, 20.0, "stater"),
    Trite(R.drawable.coin_trite, 13.0, "trite"),
    Hekte(R.drawable.coin_mark, 9.0, "hekte"),
    Hemihekte(R.drawable.coin_hemihekte, 7.5, "hemihekte"),
    TwentyFourth(R.drawable.coin_24th, 6.5, "1/24 stater"),
    NinetySixth(R.drawable.coin_96th, 4.2, "1/96 stater"),
    ;

    /**
     * Compose size: the diameter in mm converted to dp at [DP_PER_MM].
     */
    val sizeDp: Dp = Dp((diameterMm * DP_PER_MM).toFloat())
}

/**
 * 160 dp make one inch (25.4 mm). So Stater's 20 mm renders at about 126 dp.
 */
const val DP_PER_MM = 6.299212598425197 // 160 dp / 25.4 mm

/** Choose denomination given a sats value. */
fun denominationFor(sats: Long?): Denomination = when {
    // An unknown amount falls back to the mid-sized Hekte.
    sats == null -> Denomination.Hekte
    // Upper bounds are exclusive: 999 sats gives NinetySixth and 1,000 gives TwentyFourth.
    // Negative amounts also land here.
    sats < 1_000L -> Denomination.NinetySixth
    sats < 5_000L -> Denomination.TwentyFourth
    sats < 20_000L -> Denomination.Hemihekte
    sats < 100_000L -> Denomination.Hekte
    sats < 500_000L -> Denomination.Trite
    else -> Denomination.Stater
}
