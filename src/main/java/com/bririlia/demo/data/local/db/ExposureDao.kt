/*
 * Room access to exposure_steps rows, read sorted by level then position either once or as a Flow
 * that re-emits when the table changes; writes either overwrite rows or keep existing ones.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ExposureDao {
    @Query("SELECT * FROM exposure_steps WHERE routeId = :routeId ORDER BY level, position")
    fun observeRoute(routeId: String): Flow<List<ExposureStepEntity>>

    @Query("SELECT * FROM exposure_steps WHERE routeId = :routeId ORDER BY level, position")
    suspend fun route(routeId: String): List<ExposureStepEntity>

    @Upsert
    suspend fun upsert(step: ExposureStepEntity)

    @Upsert
    suspend fun upsertAll(steps: List<ExposureStepEntity>)

    /**
     * A step whose key already exists is skipped, so stored rows keep their current values.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMissing(steps: List<ExposureStepEntity>)

    @Query("DELETE FROM exposure_steps")
    suspend fun deleteAll()
}
