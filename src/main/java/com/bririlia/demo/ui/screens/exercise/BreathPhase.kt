package com.bririlia.demo.ui.screens.exercise

/** Fase de la técnica 4-4-6 con su duración en segundos. */
internal enum class BreathPhase(val label: String, val seconds: Int) {
    /**
     * One full cycle lasts 4 + 4 + 6 = 14 seconds.
     */
    INHALE("Inhala", 4),
    HOLD("Mantén", 4),
    EXHALE("Exhala", 6)
}
