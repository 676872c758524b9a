@file:JvmName("QrImageAnalyzerKt")

package com.pelriren.wallet.ui.scan

import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer

/**
 * The text of the QR code in one luminance frame, or null if there is none
 * or it is empty.
 */
internal fun decodeQr(luminance: ByteArray, width: Int, height: Int): String? {
    // The crop covers the whole frame from the top-left corner, unmirrored.
    val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
    return try {
        // TRY_HARDER spends more time per frame to find codes that are harder to read.
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        val text: String? = result.text
        if (!text.isNullOrEmpty()) text else null
    } catch (_: ReaderException) {
        // No readable code in this frame; another frame follows shortly.
        null
    } catch (_: RuntimeException) {
        // The decoder can throw on odd frames; treat that as no code.
        null
    }
}

/**
 * The luminance (Y) plane of a frame, flattened to one row after another.
 *
 * When the row stride equals the width the plane is copied as is. Otherwise
 * rows are padded, so only the first [width] bytes of each row are copied,
 * giving the decoder a tightly packed image either way.
 */
internal fun luminanceOf(image: ImageProxy): ByteArray {
    val plane = image.planes[0]
    val shared: ByteBuffer = plane.buffer
    // Rewind so copying starts at the plane's first byte, whatever position earlier reads left.
    shared.rewind()

    val width = image.width
    val rows = image.height
    val rowStride = plane.rowStride
    val out = ByteArray(width * rows)

    if (rowStride == width) {
        // Copies no more than the buffer holds; any bytes it cannot fill stay zero.
        shared.get(out, 0, out.size.coerceAtMost(shared.remaining()))
        return out
    }

    for (row in 0 until rows) {
        // Example: width 640, stride 704. Row 2 starts at byte 1408, and each row's 64 padding
        // bytes are skipped.
        shared.position(row * rowStride)
        shared.get(out, row * width, width)
    }
    return out
}
