package com.bririlia.demo.feature.speech

import android.content.Intent

/** Sesión de reconocimiento creada por [RecognizerPlatform]. */
interface RecognizerSession {
    fun startListening(intent: Intent)
    fun stopListening()
    fun cancel()
    /**
     * Releases the underlying recognizer; create a new session afterwards.
     */
    fun destroy()
}
