package com.bririlia.demo.ui.screens.journal

import com.bririlia.demo.ui.navigation.Navigator
import kotlinx.coroutines.flow.FlowCollector

// Navigates back each time the detail screen's flow emits.
@Suppress("FunctionNaming")
internal class JournalDetailBackCollector(private val navigator: Navigator) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing; each emission alone triggers one back step.
     */
    override suspend fun emit(value: Unit) {
        navigator.back()
    }
}
