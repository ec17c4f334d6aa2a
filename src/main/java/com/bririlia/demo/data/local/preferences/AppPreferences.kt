package com.bririlia.demo.data.local.preferences

/**
 * Defaults describe a fresh install: every consent is UNKNOWN or false, and zero and empty values
 * mean nothing set.
 */
data class AppPreferences(
    val hasCompletedOnboarding: Boolean = false,
    val termsAcceptedAt: Long? = null,
    val profileName: String = "",
    val lastMood: String? = null,
    val installationId: String? = null,
    val cameraConsent: ConsentState = ConsentState.UNKNOWN,
    val presenceConsent: ConsentState = ConsentState.UNKNOWN,
    val visualAnalysisConsent: ConsentState = ConsentState.UNKNOWN,
    val microphoneConsent: ConsentState = ConsentState.UNKNOWN,
    /** Activado: las respuestas del chat se leen en voz alta (TTS). Desactivado por defecto. */
    val spokenResponses: Boolean = false,
    /** Preferencia independiente de manos libres. */
    val handsFree: Boolean = false,
    /**
     * Modo de envío del dictado. Desactivado por defecto.
     */
    val autoSendDictation: Boolean = false,
    /** Voz TTS elegida por nombre (null por defecto). */
    val ttsVoice: String? = null,
    /** Velocidad TTS. */
    val ttsRate: Float = DEFAULT_SPEECH_RATE,
    /**
     * Consentimiento explícito y separado para enviar fotografía al backend multimodal.
     */
    val multimodalImageConsent: Boolean = false,
    /** Consentimiento explícito para analítica. Desactivado por defecto. */
    val analyticsConsent: Boolean = false,
    /** Modo app privada. */
    val privateMode: Boolean = false,
    val demoMode: Boolean = false,
    val notificationsClearedAt: Long = 0L,
    val apiBaseUrlOverride: String = "",
    /** Ajustes de accesibilidad. */
    val reduceMotion: Boolean = false,
    val highContrast: Boolean = false,
    /** Tamaño de texto elegido (S, M, L…); nada lo cambia aún. */
    val textScale: String = "M",
) {
    /**
     * A name made only of spaces becomes "", and "  Ana López " becomes "Ana López".
     */
    val displayName: String get() = profileName.trim().ifBlank { "" }
    /**
     * Keeps text before the first space, so "Ana López" gives "Ana". A single word is returned
     * whole, and an empty name gives "".
     */
    val firstName: String get() = displayName.substringBefore(' ')

    companion object {
        const val DEFAULT_SPEECH_RATE = 0.95f
    }
}
