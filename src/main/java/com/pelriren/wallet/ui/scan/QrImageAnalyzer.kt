package com.pelriren.wallet.ui.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Decodes a QR code from each analysis frame and hands its text to [onCode].
 * The work is synchronous: the frame arrives, its luminance is read and
 * decoded, and the frame is closed before the next one.
 *
 * The decode itself needs no CameraX, so [decodeQr] is a plain function.
 */
internal class QrImageAnalyzer(private val onCode: (String) -> Unit) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        try {
            // onCode runs only for a non-empty decode, and before the close, so a slow onCode
            // delays the next frame.
            decodeQr(luminanceOf(image), image.width, image.height)?.let(onCode)
        } finally {
            // The frame always goes back to CameraX; an unclosed frame
            // stops further frames from arriving.
            image.close()
        }
    }
}
