package com.bririlia.demo.feature.speech

import android.os.Bundle
import android.speech.SpeechRecognizer
import java.util.Locale

/**
 * Clasifica los códigos y resultados del reconocimiento de voz.
 */
object TranscriptionEvents {

    /** Códigos de error de idioma del reconocedor, con su valor crudo. */
    const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
    /**
     * Matched by raw value in error and shouldFallBackToSystem, so both functions follow any
     * change to these two values.
     */
    const val ERROR_LANGUAGE_UNAVAILABLE = 13

    /** Traduce un código de error del reconocedor al error que se muestra. */
    fun error(code: Int): TranscriptionError = when (code) {
        // Server and both network failures share one message, since each needs a connection.
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER -> TranscriptionError.NETWORK

        SpeechRecognizer.ERROR_AUDIO -> TranscriptionError.AUDIO

        // A speech timeout is shown the same as unrecognized speech: both invite another try.
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> TranscriptionError.NO_MATCH

        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> TranscriptionError.BUSY

        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> TranscriptionError.PERMISSION

        // Both language codes give the same message; shouldFallBackToSystem decides separately
        // whether a retry on the system recognizer is worth it.
        ERROR_LANGUAGE_NOT_SUPPORTED,
        ERROR_LANGUAGE_UNAVAILABLE -> TranscriptionError.LANGUAGE

        else -> TranscriptionError.UNKNOWN
    }

    /** El mejor resultado, ya recortado. Vacío si no hubo ninguno. */
    fun bestText(results: Bundle?): String =
        results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()

    /**
     * La etiqueta a pedir al reconocedor.
     *
     * Se respeta el dispositivo cuando ya está en español y, si no, se usa "es-US".
     */
    fun languageTag(deviceLocale: Locale = Locale.getDefault()): String =
        if (deviceLocale.language == "es") deviceLocale.toLanguageTag() else "es-US"

    /**
     * ¿Vale la pena el intento por el reconocedor del sistema?
     *
     * Solo para los errores de idioma (12, 13) y el error 11.
     */
    fun shouldFallBackToSystem(code: Int): Boolean =
        code == ERROR_LANGUAGE_NOT_SUPPORTED ||
            code == ERROR_LANGUAGE_UNAVAILABLE ||
            code == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
}
