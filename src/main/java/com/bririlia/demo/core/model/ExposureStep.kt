/*
 * Holds one graded exposure step within a route, with its progress.
 */
package com.bririlia.demo.core.model

/**
 * Steps are linked to their route by routeId and ordered by level. notes, startedAt and
 * completedAt are null until they are set.
 */
data class ExposureStep(
    val id: String,
    val routeId: String,
    val level: Int,
    val title: String,
    val subtitle: String,
    val prompt: String,
    val example: String,
    val state: ExposureState,
    val attempts: Int,
    val notes: String?,
    val startedAt: Long?,
    val completedAt: Long?
)
