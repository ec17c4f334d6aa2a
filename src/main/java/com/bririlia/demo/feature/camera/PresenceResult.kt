package com.bririlia.demo.feature.camera

/** Resultado de la comprobación de presencia sobre un fotograma. */
data class PresenceResult(
    val personPresent: Boolean,
    val multiplePeople: Boolean,
)
