/*
 * Support form submit status: idle, also after success, sending, or failed with ApiError.
 */
package com.bririlia.demo.ui.screens.support

import com.bririlia.demo.data.network.ApiError

sealed interface SubmitState {
    data object Idle : SubmitState
    data object Sending : SubmitState
    data class Failed(val error: ApiError) : SubmitState
}
