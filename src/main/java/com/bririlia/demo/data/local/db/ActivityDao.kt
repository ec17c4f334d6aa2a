/*
 * Room queries over the activity table. Writes are suspend calls, while reads are Flows that emit
 * again whenever the table changes.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDao {
    @Insert
    suspend fun insert(activity: ActivityEntity): Long

    /**
     * Overwrites both fields, so passing null for one of them clears it.
     */
    @Query("UPDATE activity SET feeling = :feeling, comment = :comment WHERE id = :id")
    suspend fun attachFeedback(
        id: Long,
        feeling: String?,
        comment: String?,
    )

    /**
     * Newest first. For example, limit 5 gives the five latest completedAt values.
     */
    @Query("SELECT * FROM activity ORDER BY completedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<ActivityEntity>>

    @Query("SELECT type, COUNT(*) AS count FROM activity GROUP BY type")
    fun observeCounts(): Flow<List<ActivityCount>>

    /**
     * since is compared to completedAt, so it must use the same time unit.
     */
    @Query("SELECT COUNT(*) FROM activity WHERE completedAt >= :since")
    fun observeCountSince(since: Long): Flow<Int>

    @Query("DELETE FROM activity")
    suspend fun deleteAll()
}
