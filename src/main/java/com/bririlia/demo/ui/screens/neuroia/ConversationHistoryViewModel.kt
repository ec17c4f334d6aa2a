package com.bririlia.demo.ui.screens.neuroia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.core.model.ConversationOverview
import com.bririlia.demo.data.repository.ConversationRepository
import com.bririlia.demo.data.repository.DeleteOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the conversation history screen.
 *
 * The displayed list is observed from [ConversationRepository.observeHistory].
 * On top of that we actively REFRESH the list from the account (when the user
 * is signed in) and push any queued offline deletes.
 */
class ConversationHistoryViewModel(
    private val conversations: ConversationRepository
) : ViewModel() {

    /** Null until the history flow emits its first value. */
    val items: StateFlow<List<ConversationOverview>?> = conversations
        .observeHistory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _status = MutableStateFlow(HistoryStatus())
    val status: StateFlow<HistoryStatus> = _status.asStateFlow()

    /**
     * Runs once per ViewModel; for a user without an account it returns immediately, so the screen
     * shows only the observed history.
     */
    init { refresh() }

    /**
     * Refreshes the list from the account and syncs queued offline deletes. No-op
     * when the user has no account or a refresh is already running.
     */
    fun refresh() {
        if (!conversations.keepsInAccount || _status.value.refreshing) return
        // The flag is set before launching, so a second call made before the coroutine starts is
        // rejected by the guard.
        _status.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            val ok = conversations.refreshList()
            // Pending deletes are pushed even when the list refresh failed; accountUnreachable
            // reflects only the refresh result.
            conversations.syncPending()
            _status.update { it.copy(refreshing = false, accountUnreachable = !ok) }
        }
    }

    /** Deletes a conversation and reports the outcome as a notice. */
    fun delete(id: String) {
        viewModelScope.launch {
            val message = when (conversations.delete(id)) {
                DeleteOutcome.DELETED ->
                    "Conversación eliminada."
                DeleteOutcome.DELETED_HERE_PENDING_ACCOUNT ->
                    "Se eliminó de este teléfono. Se eliminará de tu cuenta cuando vuelva la conexión."
            }
            // Each delete replaces the previous notice; nothing here clears it.
            _status.update { it.copy(notice = message) }
        }
    }

    /** True when the user is signed in, i.e. the list mirrors their account. */
    val keepsInAccount: Boolean get() = conversations.keepsInAccount
}
