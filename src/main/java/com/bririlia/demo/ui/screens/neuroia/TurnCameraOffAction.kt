/*
 * Wraps turnCameraOff in a no-argument lambda, so the call runs only when the action is invoked.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.runtime.MutableState

internal fun turnCameraOffAction(
    vm: NeuroIaChatViewModel,
    cameraWantedName: MutableState<String?>,
): () -> Unit = { turnCameraOff(vm, cameraWantedName) }
