package com.pelriren.wallet.ui.receive

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.pelriren.wallet.R
import com.pelriren.wallet.ui.coin.CoinMedallion
import com.pelriren.wallet.ui.coin.Denomination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Quiet-zone width, in modules, around the QR symbol. */
const val QUIET_ZONE_MODULES = 4

/**
 * Render the QR matrix to a [Bitmap] and display it via a single [Image].
 *
 * Rendering is done asynchronously via [produceState] so that painting the
 * bitmap does not block the composition thread; a progress indicator is
 * shown until it is ready.
 *
 * Each module is grown to several pixels at the bitmap level, and the image
 * is drawn with [FilterQuality.None] so the scaled bitmap keeps hard edges.
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Changing text restarts the producer; the last image stays shown until the new one is ready.
    // Text must not be empty, as ZXing rejects empty contents.
    val image = produceState<ImageBitmap?>(initialValue = null, key1 = text) {
        value = withContext(Dispatchers.Default) {
            qrBitmap(qrMatrix(text)).asImageBitmap()
        }
    }.value
    // Null only until the first bitmap has been produced.
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = stringResource(R.string.receive_qr_content_description),
            modifier = modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
    } else {
        CircularProgressIndicator()
    }
}

/**
 * [QrCode] with the coin medallion of the expected payment denomination
 * centered below it.
 */
@Composable
fun QrWithMedallion(
    text: String,
    medallion: Denomination = Denomination.Hekte,
    qrModifier: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        QrCode(text, qrModifier)
        CoinMedallion(medallion)
    }
}

// A requested size of 1x1 yields the smallest matrix: one pixel per module.
fun qrMatrix(text: String): BitMatrix =
    QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        1,
        1,
        mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to QUIET_ZONE_MODULES,
        ),
    )

/**
 * Each module becomes a scale-by-scale pixel block. Example: a 21-module symbol plus a 4-module
 * margin each side is 29 modules, giving a 232x232 bitmap.
 */
private fun qrBitmap(matrix: BitMatrix, scale: Int = 8): Bitmap {
    val width = matrix.width * scale
    val height = matrix.height * scale
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        // Integer division maps every pixel in a block to the same module row.
        val my = y / scale
        for (x in 0 until width) {
            val mx = x / scale
            // The pixel array is row-major, so each row starts at y * width.
            pixels[y * width + x] = if (matrix[mx, my]) BLACK else WHITE
        }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

/**
 * The literal is a Long above Int range; toInt keeps the opaque ARGB bits.
 */
private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()
