/*
 * Holds everything the chat screen shows as one immutable value: the conversation and its
 * messages, the draft input, send and error status, privacy and speech toggles, and presence and
 * camera settings. Every field has a default, so ChatUiState() describes a fresh screen.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SupportResource
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.feature.camera.CameraMode
import com.bririlia.demo.feature.camera.VisualSnapshot

/**
 * Updates go through copy(), which keeps every field not named. visionAvailable is nullable, so
 * null is a third value apart from true and false. hasUnresolvedMessage is recomputed from
 * messages on each read, so it can never disagree with them: one USER message with status FAILED
 * makes it true, while a FAILED message from another role does not.
 */
data class ChatUiState(
    val mode: NeuroIaMode = NeuroIaMode.GENERAL_SUPPORT,
    val conversationId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val input: String = "",
    val sending: Boolean = false,
    val error: ApiError? = null,
    val supportResources: List<SupportResource> = emptyList(),
    val suggestHuman: Boolean = false,
    val privateMode: Boolean = false,
    val demoMode: Boolean = false,
    val spokenResponses: Boolean = false,
    val loaded: Boolean = false,
    val journalContext: Boolean = false,
    val keptInAccount: Boolean = false,
    val notice: String? = null,
    val presenceOn: Boolean = false,
    val cameraCompanion: Boolean = false,
    val presence: PresenceIndicator = PresenceIndicator.OFF,
    val camera: CameraMode = CameraMode.OFF,
    val visual: VisualSnapshot = VisualSnapshot(),
    val visionAvailable: Boolean? = null,
    val previewVisible: Boolean = false,
    val presenceNotes: List<ChatMessage> = emptyList(),
) {
    /** True when any message sent by the user failed to go through. */
    val hasUnresolvedMessage: Boolean
        get() = messages.any { it.role == ChatRole.USER && it.status == MessageStatus.FAILED }
}
