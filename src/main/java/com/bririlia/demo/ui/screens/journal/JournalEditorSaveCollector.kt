package com.bririlia.demo.ui.screens.journal

import com.bririlia.demo.ui.navigation.JournalDetail
import com.bririlia.demo.ui.navigation.Navigator
import kotlinx.coroutines.flow.FlowCollector

// After a save, leaves the editor; a new entry (negative id) then opens its detail.
@Suppress("FunctionNaming")
internal class JournalEditorSaveCollector(private val navigator: Navigator, private val entryId: Long) : FlowCollector<Long> {
    override suspend fun emit(savedId: Long) {
        navigator.back()
        // Popping before pushing puts the detail in the editor's place rather than above it.
        // Existing entries (id 0 or above) only pop.
        if (entryId < 0L) navigator.go(JournalDetail(savedId))
    }
}
