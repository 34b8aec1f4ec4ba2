package com.sylavia.tv.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Renders [content] as a QR code bitmap with a one-module margin. [pixels] is the square edge length.
 */
fun qrBitmap(content: String, pixels: Int = 280): ImageBitmap {
	val hints = mapOf(EncodeHintType.MARGIN to 1)
	// The matrix can be larger than pixels when the code needs more modules, so w and h are read
	// back.
	val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, pixels, pixels, hints)
	val w = matrix.width
	val h = matrix.height
	// Row-major: for w = 280, index 561 is column 1, row 2.
	val bits = IntArray(w * h) { i ->
		if (matrix[i % w, i / w]) AndroidColor.BLACK else AndroidColor.WHITE
	}
	return Bitmap.createBitmap(bits, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
}
