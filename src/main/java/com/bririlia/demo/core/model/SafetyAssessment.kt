package com.bririlia.demo.core.model

/** Resultado de una evaluación de seguridad. */
data class SafetyAssessment(
    val level: SafetyLevel,
    val action: SafetyAction,
    val resources: List<SupportResource> = emptyList(),
) {
    /**
     * Normal is one shared instance whose resources default to an empty list.
     */
    companion object {
        /** Evaluación normal: sin acción y sin recursos. */
        val Normal = SafetyAssessment(SafetyLevel.NORMAL, SafetyAction.NONE)
    }
}
