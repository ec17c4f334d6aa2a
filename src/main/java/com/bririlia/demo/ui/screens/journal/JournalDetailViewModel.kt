/*
 * Exposes one journal entry as state and deletes it on request. The repository delete finishes
 * before an event is sent on deleted, so a collector can leave the screen once the event arrives.
 */
package com.bririlia.demo.ui.screens.journal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.core.model.JournalEntry
import com.bririlia.demo.data.repository.JournalRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Detalle de una entrada del diario. Tras borrarla, [deleted] emite. */
class JournalDetailViewModel(
    private val entryId: Long,
    private val journal: JournalRepository,
) : ViewModel() {

    /**
     * The value is null until the repository first emits. Upstream collection stays active for 5
     * seconds after the last collector leaves.
     */
    val entry: StateFlow<JournalEntry?> = journal.entry(entryId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Buffered, so the event is kept until someone collects it, and each event goes to one
     * collector only.
     */
    private val _deleted = Channel<Unit>(Channel.BUFFERED)
    val deleted: Flow<Unit> = _deleted.receiveAsFlow()

    fun delete(): Job =
        viewModelScope.launch {
            journal.delete(entryId)
            _deleted.send(Unit)
        }
}
