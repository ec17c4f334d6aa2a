/*
 * Immutable value bundling a simulated reply's text, completion and interruption flags, safety
 * assessment and model-generated flag.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.SafetyAssessment

data class SimulationReply(
    val text: String,
    val finished: Boolean,
    val interrupted: Boolean,
    val safety: SafetyAssessment,
    val generatedByModel: Boolean,
)
