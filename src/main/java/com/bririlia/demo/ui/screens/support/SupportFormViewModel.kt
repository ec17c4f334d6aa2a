package com.bririlia.demo.ui.screens.support

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririlia.demo.core.model.ContactMethod
import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.repository.SupportRepository
import com.bririlia.demo.domain.safety.SafetyResources
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Form model backing the support request form. The draft fields are [SavedStateHandle]-backed so a
 * rotation or process death does not lose what the person typed.
 */
class SupportFormViewModel(
    private val topic: SupportTopic,
    private val support: SupportRepository,
    handle: SavedStateHandle,
) : ViewModel() {
    /**
     * Kept as the enum name so SavedStateHandle can store it. valueOf throws if the stored name
     * isn't a ContactMethod entry.
     */
    val method = handle.getMutableStateFlow("method", ContactMethod.EMAIL.name)
    val contact = handle.getMutableStateFlow("contact", "")
    val message = handle.getMutableStateFlow("message", "")
    val consent = handle.getMutableStateFlow("consent", false)

    private val _submit = MutableStateFlow<SubmitState>(SubmitState.Idle)
    val submit: StateFlow<SubmitState> = _submit.asStateFlow()

    /** Request id of the filed request; null until the request was filed. */
    val sent = MutableStateFlow<String?>(null)

    /**
     * Resources returned by the server's safety screen (only on `show_support` / `crisis`).
     * Empty for a normal request.
     */
    val safetyResources = MutableStateFlow<List<SupportResource>>(emptyList())

    /** Whether the form can be submitted: consent is required and the contact must fit the chosen method. */
    fun valid(): Boolean {
        val m = ContactMethod.valueOf(method.value)
        if (!consent.value) return false
        return when (m) {
            ContactMethod.IN_APP -> true
            ContactMethod.EMAIL -> contact.value.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
            ContactMethod.PHONE, ContactMethod.WHATSAPP ->
                contact.value.trim().matches(Regex("^\\+?[0-9 ()-]{6,20}$"))
        }
    }

    fun send() {
        // Drops taps while invalid or already sending, so one press files one request.
        if (!valid() || _submit.value == SubmitState.Sending) return
        _submit.value = SubmitState.Sending
        viewModelScope.launch {
            when (val result = support.submit(
                topic,
                ContactMethod.valueOf(method.value),
                contact.value,
                message.value,
                consent.value,
            )) {
                is ApiResult.Success -> {
                    // Resources change only on these two actions. Otherwise the earlier list
                    // stays, empty by default.
                    if (result.value.safety.action == SafetyAction.SHOW_SUPPORT ||
                        result.value.safety.action == SafetyAction.CRISIS
                    ) {
                        safetyResources.value = SafetyResources.resolve(result.value.safety.resources)
                    }
                    // Idle is set before sent, so a screen reacting to sent sees no Sending state.
                    _submit.value = SubmitState.Idle
                    sent.value = result.value.request.requestId
                }
                is ApiResult.Failure -> _submit.value = SubmitState.Failed(result.error)
            }
        }
    }
}
