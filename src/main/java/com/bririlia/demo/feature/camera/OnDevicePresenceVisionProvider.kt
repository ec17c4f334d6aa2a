package com.bririlia.demo.feature.camera

import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.common.InputImage

/**
 * [VisionProvider] de presencia sobre ML Kit en dispositivo. Emite una muestra por fotograma analizado,
 * pero DESCARTA los que llegan mientras el detector sigue ocupado o antes del intervalo mínimo.
 */
class OnDevicePresenceVisionProvider : VisionProvider {

    override val onDevice: Boolean = true

    @Volatile private var busy = false
    @Volatile private var lastAnalysedAt = 0L

    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            // Las caras muy pequeñas en el encuadre no cuentan como presencia.
            .setMinFaceSize(0.15f)
            .build(),
    )

    override fun analyzer(
        minIntervalMs: Long,
        onResult: (PresenceResult) -> Unit,
    ): ImageAnalysis.Analyzer = ImageAnalysis.Analyzer { proxy ->
        val mediaImage = proxy.image
        val now = SystemClock.elapsedRealtime()
        // Frames skipped here are closed at once; a proxy stays open only while detection runs.
        if (mediaImage == null || busy || now - lastAnalysedAt < minIntervalMs) {
            proxy.close()
            return@Analyzer
        }
        // Set before process() so frames arriving during detection are dropped. It is cleared only
        // once the task completes, after success or failure.
        busy = true
        lastAnalysedAt = now
        val input = InputImage.fromMediaImage(mediaImage, proxy.imageInfo.rotationDegrees)
        detector.process(input)
            .addOnSuccessListener { faces -> onResult(PresenceResult(faces.isNotEmpty(), faces.size > 1)) }
            .addOnFailureListener { onResult(PresenceResult(false, false)) }
            .addOnCompleteListener {
                busy = false
                proxy.close() // siempre, o la cámara deja de entregar fotogramas
            }
    }

    override fun close() {
        detector.close()
    }
}
