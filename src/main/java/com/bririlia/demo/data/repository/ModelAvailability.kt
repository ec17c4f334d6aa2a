package com.bririlia.demo.data.repository

/**
 * Possible states of the model's availability.
 */
enum class ModelAvailability {
    /**
     * A value holds exactly one of these states; they never combine.
     */
    AVAILABLE,
    LOADING,
    SLEEPING,
    UNAVAILABLE,
    OFFLINE,
    SIGN_IN_REQUIRED,
    ACCOUNT_ERROR,
    SESSION_ERROR,
    QUOTA_EXCEEDED,
    BUSY,
    TIMEOUT,
    CHECK_FAILED
}
