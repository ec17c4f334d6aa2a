package com.bririlia.demo.ui.screens.journal

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.data.repository.ActivityRepository
import com.bririlia.demo.data.repository.JournalRepository

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Editor del diario, para crear (`entryId` negativo) o editar una entrada. El borrador
 * (texto y ánimo) va a `SavedStateHandle`, así que sobrevive a la rotación.
 */
class JournalEditorViewModel(
    private val entryId: Long,
    private val journal: JournalRepository,
    private val activities: ActivityRepository,
    handle: SavedStateHandle,
) : ViewModel() {

    val body = handle.getMutableStateFlow("body", "")
    val mood = handle.getMutableStateFlow("mood", null as String?)

    val saving = MutableStateFlow(false)

    /** Emite el id de la entrada guardada. */
    private val _saved = Channel<Long>(Channel.BUFFERED)
    val saved: Flow<Long> = _saved.receiveAsFlow()

    /**
     * Persisted so the stored entry loads once and a restored draft is not overwritten.
     */
    private var loaded = handle.get<Boolean>("loaded") ?: false

    init {
        // A negative id means a new entry, so there is nothing to load.
        if (entryId >= 0 && !loaded) {
            viewModelScope.launch {
                val stored = journal.get(entryId)
                if (stored != null) {
                    body.value = stored.body
                    mood.value = stored.mood?.name
                }
                // Set even when no entry is found, so a missing entry is not looked up again.
                loaded = true
                handle["loaded"] = true
            }
        }
    }

    /** Guarda y avisa por [saved]. No hace nada si no hay texto o ya está guardando. */
    fun save() {
        val text = body.value.trim()
        // Whitespace-only text is rejected. The saving flag stops a second tap from creating a
        // duplicate entry.
        if (text.isBlank() || saving.value) return
        saving.value = true
        viewModelScope.launch {
            val selectedMood = Mood.fromName(mood.value)
            val id = if (entryId >= 0) {
                journal.update(entryId, text, selectedMood)
                entryId
            } else {
                val newId = journal.create(text, selectedMood)
                // Solo las entradas nuevas cuentan como actividad.
                activities.record(ActivityType.JOURNAL)
                newId
            }
            // Cleared before the id is sent, so the editor is idle when the listener reacts.
            saving.value = false
            _saved.send(id)
        }
    }
}
