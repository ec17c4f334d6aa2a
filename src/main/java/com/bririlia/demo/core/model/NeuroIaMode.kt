package com.bririlia.demo.core.model

/**
 * Modos NeuroIA. El [wire] es el valor textual del modo.
 */
enum class NeuroIaMode(val wire: String) {
    /**
     * Each wire equals its constant name. fromWire compares wire, so renaming must keep both in
     * step.
     */
    GENERAL_SUPPORT("GENERAL_SUPPORT"),
    GROUNDING("GROUNDING"),
    BREATHING("BREATHING"),
    JOURNAL_REFLECTION("JOURNAL_REFLECTION"),
    EXPOSURE_SUPPORT("EXPOSURE_SUPPORT"),
    HUMAN_CONNECTION("HUMAN_CONNECTION"),
    GREETING("GREETING");

    companion object {
        /** Parsea un modo; desconocido/ausente → [GENERAL_SUPPORT]. */
        fun fromWire(value: String?): NeuroIaMode =
            entries.firstOrNull { it.wire == value } ?: GENERAL_SUPPORT
    }
}
