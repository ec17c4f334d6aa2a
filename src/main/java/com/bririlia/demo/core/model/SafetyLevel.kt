package com.bririlia.demo.core.model

/** Nivel de seguridad. */
enum class SafetyLevel {
    NORMAL,
    ELEVATED,
    HIGH_RISK,
    IMMEDIATE_DANGER;

    /**
     * Compares against the exact constant name, case-sensitively. A null value also gives NORMAL.
     */
    companion object {
        /** Parsea un nivel; desconocido → [NORMAL]. */
        fun fromWire(value: String?): SafetyLevel =
            entries.firstOrNull { it.name == value } ?: NORMAL
    }
}
