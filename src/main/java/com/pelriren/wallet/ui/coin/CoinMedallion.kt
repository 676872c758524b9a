package com.pelriren.wallet.ui.coin

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * Composable for a coin. The drawable itself is the artwork, so this composable's only job is
 * to size the image to the denomination's physical mm size and apply any caller-supplied
 * modifier. It draws nothing on top of the image.
 *
 * Stateless. Motion is achieved by changing the [modifier] between renders.
 */
@Composable
fun CoinMedallion(
    denomination: Denomination,
    modifier: Modifier = Modifier,
    contentDescription: String? = denomination.label,
) {
    // Fit keeps the artwork's aspect ratio inside the size box, so the artwork is never cropped or
    // stretched. size comes after the caller's modifier, so a size the caller set earlier
    // constrains it.
    Image(
        painter = painterResource(denomination.drawableRes),
        contentDescription = contentDescription,
        modifier = modifier.size(denomination.sizeDp),
        contentScale = ContentScale.Fit,
    )
}
