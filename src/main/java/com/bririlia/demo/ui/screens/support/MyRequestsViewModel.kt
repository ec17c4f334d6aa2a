package com.bririlia.demo.ui.screens.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.core.model.SupportRequest
import com.bririlia.demo.data.repository.SupportRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Tracked support requests; [refresh] pulls the latest statuses from the repository.
 * [requests] is null until the repository has emitted.
 */
class MyRequestsViewModel(private val support: SupportRepository) : ViewModel() {
    val requests: StateFlow<List<SupportRequest>?> =
        support.requests.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * True while a refresh job runs, for a loading indicator.
     */
    val refreshing = MutableStateFlow(false)

    fun refresh(): Job = viewModelScope.launch {
        refreshing.value = true
        support.refreshStatuses()
        refreshing.value = false
    }
}
