package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SourceReference

/**
 * Result of one NeuroIA turn, with its safety assessment and the sources attached to it.
 */
data class NeuroIaReply(
    val text: String,
    val safety: SafetyAssessment,
    val summary: String,
    val model: String?,
    val latencyMs: Long?,
    val generatedByModel: Boolean,
    val receipt: TurnReceipt? = null,
    val sources: List<SourceReference> = emptyList(),
)
