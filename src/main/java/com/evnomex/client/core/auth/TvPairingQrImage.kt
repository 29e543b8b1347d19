/*
 * Encodes a string as a QR matrix with ZXing and copies it pixel by pixel into an ARGB bitmap for
 * Compose.
 */
package com.evnomex.client.core.auth

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR code of the pairing JSON from [TvQrPairingReceiver.start], black on white with a small quiet
 * zone, for `Image(bitmap = …)`.
 */
fun tvPairingQrImage(payload: String): ImageBitmap {
    // The UTF-8 hint keeps non-ASCII payload text intact. The margin is the quiet zone, counted in
    // modules.
    val matrix = QRCodeWriter().encode(
        payload,
        BarcodeFormat.QR_CODE,
        QR_SIZE_PX,
        QR_SIZE_PX,
        mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 2),
    )
    val width = matrix.width
    val height = matrix.height
    // Row-major fill: in a 512-wide matrix, index 1030 reads column 6 of row 2.
    val pixels = IntArray(width * height) { index ->
        if (matrix.get(index % width, index / width)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

private const val QR_SIZE_PX = 512
