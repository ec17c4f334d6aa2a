package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.data.repository.VisionRepository
import com.bririlia.demo.data.repository.VisionResult
import com.bririlia.demo.feature.camera.VisualContextSession
import com.bririlia.demo.feature.camera.VisualFailure
import kotlinx.coroutines.flow.update

/**
 * Describes one sampled camera frame.
 *
 * When no vision repository is wired, or it gives no result, the session
 * degrades straight to [VisualFailure.DISABLED].
 */
internal suspend fun describeCameraFrame(vision: VisionRepository?, jpeg: ByteArray, viewModel: NeuroIaChatViewModel, ticket: VisualContextSession.Ticket) {
    // A missing repository and a null result both become a DISABLED failure, so every ticket gets
    // exactly one outcome.
    when (val result = vision?.describe(jpeg) ?: VisionResult.Failed(VisualFailure.DISABLED)) {
        is VisionResult.Described -> viewModel.visual.onObservation(ticket, result.observation)
        is VisionResult.Failed -> viewModel.visual.onFailure(ticket, result.failure)
    }
    // A frame dropped while this one was busy gets one replacement capture, requested after this
    // outcome is recorded.
    if (viewModel.frameDroppedWhileBusy) {
        viewModel.frameDroppedWhileBusy = false
        viewModel.frameSampler.requestCapture()
    }
    // Surface the session outcome.
    val snapshot = viewModel.visual.snapshot
    viewModel._state.update { it.copy(camera = snapshot.mode, visual = snapshot) }
    // Raising this counter is what visualContextChanged compares against its earlier value.
    viewModel.visualChanges.value++
}
