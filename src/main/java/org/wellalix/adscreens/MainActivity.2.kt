/*
 * Recognises image files by extension and decodes them downsampled towards a target size. The
 * decoded bitmap is then rotated to match its EXIF orientation tag.
 */
package org.wellalix.adscreens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

fun isImage(f: File): Boolean =
    f.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

fun decode(f: File, w: Int, h: Int): Bitmap? {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, opts)
    var s = 1
    // Doubles the sample size while halving still keeps both sides at or above the target;
    // 4000x3000 for 1000x700 gives 4, so the result is 1000x750.
    while (opts.outWidth / (s * 2) >= w && opts.outHeight / (s * 2) >= h) s *= 2
    return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })?.let { b ->
        val ori = try { ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) } catch (_: Throwable) { 1 }
        // Only EXIF values 6, 3 and 8 rotate the bitmap; any other value, or an unreadable EXIF,
        // leaves it as decoded.
        val deg = when (ori) { 6 -> 90f; 3 -> 180f; 8 -> 270f; else -> 0f }
        if (deg == 0f) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg) }, true)
    }
}

const val UDP_PORT = 8081
const val HTTP_PORT = 8080
const val AGENT_VERSION = 69
const val DEFAULT_EXIT_PIN = "123456"
