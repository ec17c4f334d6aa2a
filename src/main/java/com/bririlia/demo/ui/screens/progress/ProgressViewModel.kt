/*
 * Exposes the repository's progress flow as a StateFlow tied to this view model's lifetime,
 * starting from an all-zero summary until the first value arrives.
 */
package com.bririlia.demo.ui.screens.progress

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.data.repository.ActivityRepository
import com.bririlia.demo.data.repository.ProgressSummary

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Resumen de progreso del usuario. */
class ProgressViewModel(activities: ActivityRepository) : ViewModel() {
    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, so resubscribing
     * within that window does not restart the repository flow.
     */
    val summary: StateFlow<ProgressSummary> = activities.progress
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProgressSummary(0, 0, 0, 0))
}
