package com.bririlia.demo.feature.camera

import androidx.camera.core.ImageAnalysis
import java.io.Closeable

/**
 * Interfaz que separa al proveedor de visión del resto de la app.
 */
interface VisionProvider : Closeable {
    /** Construye el [ImageAnalysis.Analyzer] que este proveedor usa.
     * @param minIntervalMs un resultado terminado no se entrega más seguido que
     * ese intervalo. */
    fun analyzer(minIntervalMs: Long = 0L, onResult: (PresenceResult) -> Unit): ImageAnalysis.Analyzer

    /** true si la imagen NO sale del teléfono. */
    val onDevice: Boolean
}
