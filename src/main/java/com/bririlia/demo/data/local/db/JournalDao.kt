/*
 * Room access to the journal_entries table: the Flow queries emit again whenever Room sees the
 * table change, while the suspend calls read or write once. Callers learn a new row's id from
 * insert's return value. update and delete report how many rows they touched, and deleteAll clears
 * every entry.
 */
package com.bririlia.demo.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface JournalDao {
    @Query("SELECT * FROM journal_entries ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<JournalEntryEntity>>

    @Query("SELECT COUNT(*) FROM journal_entries")
    fun observeCount(): Flow<Int>

    /**
     * Emits null while no row has this id, which includes the moment after that entry is deleted.
     */
    @Query("SELECT * FROM journal_entries WHERE id = :id")
    fun observe(id: Long): Flow<JournalEntryEntity?>

    @Query("SELECT * FROM journal_entries WHERE id = :id")
    suspend fun get(id: Long): JournalEntryEntity?

    @Insert
    suspend fun insert(entry: JournalEntryEntity): Long

    /**
     * createdAt is kept. Returns the number of rows changed: 0 when no entry has this id.
     */
    @Query(
        "UPDATE journal_entries SET title = :title, body = :body, mood = :mood, updatedAt = :updatedAt " +
            "WHERE id = :id",
    )
    suspend fun update(
        id: Long,
        title: String,
        body: String,
        mood: String?,
        updatedAt: Long,
    ): Int

    @Query("DELETE FROM journal_entries WHERE id = :id")
    suspend fun delete(id: Long): Int

    @Query("DELETE FROM journal_entries")
    suspend fun deleteAll()
}
