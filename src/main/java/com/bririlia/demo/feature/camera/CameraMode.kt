package com.bririlia.demo.feature.camera

/** Modo de uso de la cámara. */
enum class CameraMode {
    /**
     * Declaration order fixes ordinals, so reordering entries changes them.
     */
    OFF,
    PRESENCE_ONLY,
    ANALYSIS,
}
