package com.bririlia.demo.feature.speech

/** Errores de reconocimiento de voz, cada uno con el mensaje que ve el usuario. */
enum class TranscriptionError(val message: String) {
    /**
     * Each message is shown to the user as is, so editing one changes visible text.
     */
    NO_RECOGNIZER("Este dispositivo no tiene un servicio de reconocimiento de voz disponible."),
    NO_MATCH("No alcancé a entenderte. ¿Lo intentamos otra vez?"),
    NETWORK("El reconocimiento de voz necesita conexión en este dispositivo."),
    AUDIO("No se pudo usar el micrófono. Revisa que ninguna otra app lo esté usando."),
    PERMISSION("Psico Care no tiene permiso para usar el micrófono."),
    BUSY("El reconocimiento de voz está ocupado. Intenta de nuevo en un momento."),
    /** No hay reconocimiento disponible para español en este equipo. */
    LANGUAGE("El idioma español no está disponible en el reconocimiento de este dispositivo."),
    /**
     * El reconocimiento sin conexión en español no está disponible; el siguiente intento
     * usa el servicio de voz del teléfono.
     */
    OFFLINE_UNAVAILABLE(
        "El reconocimiento sin conexión en español no está disponible ahora. " +
            "Si vuelves a tocar el micrófono, se usará el servicio de voz de tu teléfono, " +
            "que puede usar internet.",
    ),
    /**
     * Catch-all for any recognizer code that TranscriptionEvents.error does not map, including
     * code 11.
     */
    UNKNOWN("Algo falló con el reconocimiento de voz."),
}
