package com.bririlia.demo.data.repository

import com.bririlia.demo.core.model.JournalEntry
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.data.local.db.JournalDao
import com.bririlia.demo.data.local.db.JournalEntryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * CRUD for personal journal notes: each one a free-text thought, a short
 * optional title, and how the author was feeling.
 */
class JournalRepository(
    private val dao: JournalDao,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Reactive: emits a new list whenever anything changes. */
    val entries: Flow<List<JournalEntry>> =
        dao.observeAll().map { list -> list.map(::toDomain) }

    /** Total number of journal entries. Reactive; emits a new value on any change. */
    val count: Flow<Int> = dao.observeCount()

    fun entry(id: Long): Flow<JournalEntry?> =
        dao.observe(id).map { it?.let(::toDomain) }

    suspend fun get(id: Long): JournalEntry? = dao.get(id)?.let(::toDomain)

    /**
     * Creates an entry, returning its new id. The title is trimmed, blank-safe
     * and defaulted from the body; the body is trimmed.
     */
    suspend fun create(body: String, mood: Mood?, title: String = ""): Long {
        // The clock is read once, so a new entry's createdAt and updatedAt are equal.
        val now = clock()
        val resolvedTitle = title.trim().ifBlank { defaultTitle(body) }
        return dao.insert(
            JournalEntryEntity(
                title = resolvedTitle,
                body = body.trim(),
                mood = mood?.name,
                createdAt = now,
                updatedAt = now,
            ),
        )
    }

    /** Replaces an entry's content. Returns false if it no longer exists. */
    suspend fun update(id: Long, body: String, mood: Mood?, title: String = ""): Boolean {
        val resolvedTitle = title.trim().ifBlank { defaultTitle(body) }
        val rows = dao.update(
            id,
            resolvedTitle,
            body.trim(),
            mood?.name,
            clock(),
        )
        // Zero rows means no entry had this id.
        return rows > 0
    }

    /** Deletes the given entry. Returns false if it no longer exists. */
    suspend fun delete(id: Long): Boolean = dao.delete(id) > 0

    suspend fun deleteAll() {
        dao.deleteAll()
    }

    /**
     * Moods are stored by enum name, so renaming a Mood constant changes what older rows map to.
     */
    private fun toDomain(entity: JournalEntryEntity) = JournalEntry(
        entity.id,
        entity.title,
        entity.body,
        Mood.fromName(entity.mood),
        entity.createdAt,
        entity.updatedAt,
    )

    companion object {
        /** Maximum length of journal text. */
        const val MAX_LENGTH = 500

        /**
         * The automatic title for a note left without one: the first sentence of its
         * body. Splits after end punctuation and after the Spanish marks ¡ and ¿.
         * A sentence longer than 40 characters is cut back to the last whole word
         * within its first 38 characters and ends with an ellipsis.
         */
        fun defaultTitle(body: String): String {
            val trimmed = body.trim()
            // The lookbehind keeps the punctuation on the first sentence; an empty body yields an
            // empty title.
            val firstSentence = trimmed
                .split(Regex("(?<=[.!?¡¿])\\s+"))
                .firstOrNull()
                .orEmpty()
                .ifBlank { body.trim() }
            // Short sentences keep their text but lose trailing periods and spaces, while ! and ?
            // stay: "Hoy dormí mal." gives "Hoy dormí mal".
            if (firstSentence.length <= 40) return firstSentence.trimEnd('.', ' ')
            val head = firstSentence.take(38)
            // With no space in the first 38 characters the whole head is kept, cutting mid-word;
            // with the ellipsis the result is at most 39 characters.
            val word = head.substringBeforeLast(' ')
            return "$word…"
        }
    }
}
