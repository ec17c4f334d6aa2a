/*
 * Callback that bundles the arguments for turnCameraOn and passes them, in order, on each call.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.ui.permissions.RuntimePermission

/**
 * The State and MutableState fields are held as holders, not values, so turnCameraOn can read
 * current values and write the mutable ones; the Boolean flags stay fixed at construction.
 */
internal class TurnCameraOnAction(
    private val vm: NeuroIaChatViewModel,
    private val analysisOffered: Boolean,
    private val state: State<ChatUiState>,
    private val prefs: State<AppPreferences>,
    private val hasCamera: Boolean,
    private val cameraPermission: RuntimePermission,
    private val presenceNotice: MutableState<String?>,
    private val cameraWantedName: MutableState<String?>,
    private val showCameraConsent: MutableState<Boolean>,
    private val accountProfile: Boolean,
) : () -> Unit {
    override fun invoke() {
        turnCameraOn(
            vm,
            analysisOffered,
            state,
            prefs,
            hasCamera,
            cameraPermission,
            presenceNotice,
            cameraWantedName,
            showCameraConsent,
            accountProfile,
        )
    }
}
