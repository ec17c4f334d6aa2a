package com.bririlia.demo.feature.speech

import android.speech.RecognitionListener

/** Contrato con la plataforma: el SpeechRecognizer de Android detrás de una interfaz. */
interface RecognizerPlatform {
    /** Reconocimiento on-device disponible (>= API 31). */
    val isOnDeviceAvailable: Boolean

    /** Reconocimiento del sistema disponible. */
    val isSystemAvailable: Boolean

    /**
     * Crea un recognizer del [mode] indicado ligado a [listener].
     */
    fun create(mode: RecognitionMode, listener: RecognitionListener): RecognizerSession

    /**
     * Sondeo asíncrono del paquete de idioma español on-device: [report] recibe true solo si está
     * instalado y false si el motor informa un error. Por debajo de API 33 no se sondea.
     */
    fun probeOnDeviceSpanish(report: (Boolean) -> Unit)
}
