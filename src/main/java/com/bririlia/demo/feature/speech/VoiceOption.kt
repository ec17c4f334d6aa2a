package com.bririlia.demo.feature.speech

/** Una voz que se le puede ofrecer al usuario. */
data class VoiceOption(
    /** La llave técnica: el nombre con que el motor identifica la voz. */
    val name: String,
    /** Como se la nombra en la interfaz. */
    val label: String,
    val needsNetwork: Boolean,
)
