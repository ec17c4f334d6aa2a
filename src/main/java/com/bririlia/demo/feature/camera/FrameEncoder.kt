package com.bririlia.demo.feature.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

/**
 * Convierte un fotograma en un JPEG pequeño. Reduce el lado mayor a [MAX_SIDE]
 * y aplica la rotación de la cámara para que los encuadres salgan "de pie".
 */
object FrameEncoder {
    const val MAX_SIDE = 512
    const val QUALITY = 70

    fun jpeg(frame: ImageProxy): ByteArray? {
        // Si el fotograma no se puede convertir a Bitmap, no hay JPEG.
        val raw = runCatching { frame.toBitmap() }.getOrNull() ?: return null
        var rotated: Bitmap? = null
        return try {
            val longest = maxOf(raw.width, raw.height)
            // For example, a 1280×720 frame gets scale 0.4 and becomes 512×288 before rotation.
            val scale = if (longest > MAX_SIDE) MAX_SIDE.toFloat() / longest else 1f
            val rot = frame.imageInfo.rotationDegrees
            val matrix = Matrix()
            if (scale < 1f) matrix.postScale(scale, scale)
            if (rot != 0) matrix.postRotate(rot.toFloat())

            // With no scaling or rotation the raw bitmap is compressed directly, and rotated stays
            // null.
            val out = if (matrix.isIdentity) {
                raw
            } else {
                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true).also { rotated = it }
            }
            val baos = ByteArrayOutputStream(48 * 1024)
            if (!out.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos)) null else baos.toByteArray()
        } catch (e: RuntimeException) {
            // Un fallo al escalar o comprimir descarta solo este fotograma.
            null
        } finally {
            // Both bitmaps are recycled on every path, including failed compression.
            raw.recycle()
            rotated?.recycle()
        }
    }
}
