package com.bririlia.demo.feature.speech

/**
 * Cuándo pasar de una voz que necesita red a una voz sin conexión, tras un error
 * de red del motor de habla.
 *
 * La decisión se separa para probarla sin un teléfono de por medio.
 */
object VoiceFallback {

    /** El código de error de red del motor de habla. */
    const val ERROR_NETWORK = -6

    /** El código de tiempo agotado de red del motor de habla. */
    const val ERROR_NETWORK_TIMEOUT = -7

    /**
     * @param errorCode       código con el que falló el motor.
     * @param voiceNeedsNetwork la voz que probamos necesitaba la red.
     * @param offlineVoiceAvailable hay una voz sin conexión disponible.
     * @param alreadyFellBack  ya se hizo el cambio; no se repite.
     */
    fun shouldFallBack(
        errorCode: Int,
        voiceNeedsNetwork: Boolean,
        offlineVoiceAvailable: Boolean,
        alreadyFellBack: Boolean,
    ): Boolean {
        if (!voiceNeedsNetwork) return false
        if (!offlineVoiceAvailable) return false
        // Allows only one switch; a network error on the fallback voice is not retried.
        if (alreadyFellBack) return false
        // Any other error code returns false, even when an offline voice exists.
        return errorCode == ERROR_NETWORK || errorCode == ERROR_NETWORK_TIMEOUT
    }
}
