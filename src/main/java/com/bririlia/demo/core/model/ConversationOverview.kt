/*
 * Holds summary data for listing one saved conversation.
 */
package com.bririlia.demo.core.model

/**
 * The onlyOnThisPhone flag is stored per conversation.
 */
data class ConversationOverview(
    val id: String,
    val mode: NeuroIaMode,
    val title: String,
    val updatedAt: Long,
    val onlyOnThisPhone: Boolean
)
