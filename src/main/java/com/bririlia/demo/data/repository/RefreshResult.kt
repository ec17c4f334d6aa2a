package com.bririlia.demo.data.repository

/**
 * Outcome of a server refresh.
 */
enum class RefreshResult {
    UPDATED,

    GONE,

    UNAVAILABLE,

    LOCAL_ONLY,
}
