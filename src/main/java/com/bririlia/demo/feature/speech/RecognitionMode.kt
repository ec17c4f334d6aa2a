package com.bririlia.demo.feature.speech

/** Motor de captura: reconocimiento on-device o reconocimiento del sistema. */
enum class RecognitionMode { ON_DEVICE, SYSTEM }
