package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.data.repository.VisionRepository
import kotlinx.coroutines.flow.update

/**
 * Re-checks vision availability.
 *
 * A null result leaves the last known value in place rather than flickering.
 */
internal suspend fun refreshVisionAvailability(vision: VisionRepository, viewModel: NeuroIaChatViewModel) {
    val available = vision.isAvailable()
    // A false result is written; only null is skipped.
    if (available != null) viewModel._state.update { it.copy(visionAvailable = available) }
}
