/*
 * Room access to support_requests, newest first: observeAll emits again on each table change, all
 * reads once, and upsert inserts a row or replaces the one with the same primary key.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SupportRequestDao {
    @Query("SELECT * FROM support_requests ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<SupportRequestEntity>>

    @Query("SELECT * FROM support_requests ORDER BY createdAt DESC")
    suspend fun all(): List<SupportRequestEntity>

    @Upsert
    suspend fun upsert(request: SupportRequestEntity)

    @Query("DELETE FROM support_requests")
    suspend fun deleteAll()
}
