package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SupportRequest

/**
 * Result of a successful creation: the local request plus the safety
 * assessment returned by request creation.
 */
data class SupportSubmission(
    val request: SupportRequest,
    val safety: SafetyAssessment,
)
