/*
 * Reads and writes completed activities through ActivityDao and adds the journal entry count to a
 * progress summary. Queries come back as DAO Flows, and record stamps times from the injectable
 * clock.
 */
package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.Feeling
import com.bririlia.demo.data.local.db.ActivityDao
import com.bririlia.demo.data.local.db.ActivityEntity
import com.bririlia.demo.data.local.db.JournalDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Acceso al histórico de actividades y al resumen de progreso.
 */
class ActivityRepository(
    private val dao: ActivityDao,
    private val journalDao: JournalDao,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    fun recent(limit: Int = 20): Flow<List<ActivityEntity>> = dao.observeRecent(limit)

    fun completedSince(since: Long): Flow<Int> = dao.observeCountSince(since)

    // Agrupa los recuentos por tipo de actividad junto con el número de entradas del diario.
    val progress: Flow<ProgressSummary> =
        combine(dao.observeCounts(), journalDao.observeCount()) { counts, journal ->
            val byType = counts.associate { it.type to it.count }
            // Types missing from counts count as 0. For example, SIMULATION=2, VOICE_PRACTICE=1
            // and BREATHING=1 with 4 journal entries give simulations 3, socialSimulations 0,
            // reflections 4 and exercises 1.
            ProgressSummary(
                simulations = (byType["SIMULATION"] ?: 0) +
                        (byType["VOICE_PRACTICE"] ?: 0),
                socialSimulations = byType["SOCIAL_SIMULATION"] ?: 0,
                reflections = journal,
                exercises = (byType["BREATHING"] ?: 0) +
                        (byType["EXPOSURE_STEP"] ?: 0),
            )
        }

    /**
     * Stores the enum name, which is the string that the progress keys match.
     */
    suspend fun record(type: ActivityType): Long =
        dao.insert(ActivityEntity(type = type.name, completedAt = clock()))

    suspend fun attachFeedback(activityId: Long, feeling: Feeling?, comment: String?) {
        // The comment is trimmed, cut to 300 characters and stored as null when blank, so "   "
        // becomes null.
        dao.attachFeedback(
            id = activityId,
            feeling = feeling?.name,
            comment = comment?.trim()?.take(300)?.ifBlank { null },
        )
    }

    /**
     * Clears activities only, so journal entries still count as reflections.
     */
    suspend fun deleteAll() {
        dao.deleteAll()
    }
}
