package com.bririlia.demo.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Progress of one step of a route; the step's text lives in ExposureRepository. id is
 * "<routeId>-<level>", and state stores an ExposureState name.
 */
@Entity(tableName = "exposure_steps")
data class ExposureStepEntity(
    @PrimaryKey val id: String,
    val routeId: String,
    val level: Int,
    val position: Int = 0,
    val state: String,
    val attempts: Int = 0,
    val notes: String? = null,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val updatedAt: Long,
)
