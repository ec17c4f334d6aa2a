package com.bririlia.demo.feature.camera

/** Estado visible de la camara y su analisis. */
data class VisualSnapshot(
    val mode: CameraMode = CameraMode.OFF,
    val observation: SceneObservation? = null,
    val analyzing: Boolean = false,
    val failure: VisualFailure? = null,
    /** Momento en ms en que se confirmo la ultima escena. */
    val sceneConfirmedAtMs: Long? = null,
    /** La escena más reciente difiere de la previa. */
    val sceneChanged: Boolean = false,
)
