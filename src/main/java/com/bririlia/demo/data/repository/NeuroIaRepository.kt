package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SafetyAssessment
import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.dto.SafetyDto

/**
 * Maps a service failure to the model availability state. Errors that match no known case
 * become `CHECK_FAILED`.
 */
fun ApiError.availability(): ModelAvailability = when {
    // needsSignIn is checked first, so an error that needs sign-in maps to SIGN_IN_REQUIRED even
    // when it is also an Account error or matches a later case.
    needsSignIn -> ModelAvailability.SIGN_IN_REQUIRED
    this is ApiError.Account -> ModelAvailability.ACCOUNT_ERROR
    this == ApiError.Offline -> ModelAvailability.OFFLINE
    this == ApiError.SessionFailed -> ModelAvailability.SESSION_ERROR
    this == ApiError.ModelUnavailable -> ModelAvailability.UNAVAILABLE
    this == ApiError.ModelQuotaExceeded -> ModelAvailability.QUOTA_EXCEEDED
    // Conversation contention and rate limiting both map to BUSY, so callers cannot tell them
    // apart.
    this == ApiError.ConversationBusy || this == ApiError.RateLimited -> ModelAvailability.BUSY
    this == ApiError.Timeout || this == ApiError.ModelTimeout -> ModelAvailability.TIMEOUT
    else -> ModelAvailability.CHECK_FAILED
}

fun SafetyDto.toDomain(): SafetyAssessment = SafetyAssessment(
    level = SafetyLevel.fromWire(level),
    action = SafetyAction.fromWire(action),
    resources = resources.map { SupportResource(it.id, it.kind, it.name, it.phone) },
)
