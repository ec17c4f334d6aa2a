/*
 * Exposes all journal entries as state, with null meaning nothing has loaded yet.
 */
package com.bririlia.demo.ui.screens.journal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.core.model.JournalEntry
import com.bririlia.demo.data.repository.JournalRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Lista del diario. */
class JournalListViewModel(
    journal: JournalRepository,
) : ViewModel() {
    /**
     * Upstream collection continues for 5 seconds after the last subscriber leaves, so a brief gap
     * does not restart it.
     */
    val entries: StateFlow<List<JournalEntry>?> = journal.entries
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
