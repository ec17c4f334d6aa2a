/*
 * Gives the home screen the stored first name and the last checked model availability.
 * Availability stays null until refresh() has run and its check has returned.
 */
package com.bririlia.demo.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bririlia.demo.data.repository.ModelAvailability
import com.bririlia.demo.data.repository.NeuroIaRepository
import com.bririlia.demo.data.repository.SettingsRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(
    settings: SettingsRepository,
    private val neuroIa: NeuroIaRepository,
) : ViewModel() {

    /**
     * Shows "" until preferences emit, and keeps collecting for 5 s after the last subscriber
     * leaves.
     */
    val firstName: StateFlow<String> = settings.preferences
        .map { it.firstName }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    private val _availability = MutableStateFlow<ModelAvailability?>(null)
    val availability: StateFlow<ModelAvailability?> = _availability.asStateFlow()

    /** Re-checks model availability and publishes the result. */
    fun refresh() {
        // Each call starts its own coroutine, and whichever check finishes last sets the value.
        viewModelScope.launch { _availability.value = neuroIa.availability() }
    }
}
