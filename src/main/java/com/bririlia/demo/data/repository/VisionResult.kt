package com.bririlia.demo.data.repository

import com.bririlia.demo.feature.camera.SceneObservation
import com.bririlia.demo.feature.camera.VisualFailure

/** Outcome of a scene description: a described scene or a stable [VisualFailure]. */
sealed interface VisionResult {
    /**
     * A when over these two cases is exhaustive without an else branch.
     */
    data class Described(val observation: SceneObservation) : VisionResult
    data class Failed(val failure: VisualFailure) : VisionResult
}
