/*
 * Serializable data object holding no state; its identity alone distinguishes it from other keys.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ConversationHistory
