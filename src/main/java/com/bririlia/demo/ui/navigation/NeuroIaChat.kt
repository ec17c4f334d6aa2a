/*
 * Serializable value whose four fields all have defaults, so none must be given.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class NeuroIaChat(
    val mode: String = "GENERAL_SUPPORT",
    val journalEntryId: Long = -1L,
    val conversationId: String? = null,
    val fresh: Boolean = false
)
