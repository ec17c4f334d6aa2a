package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Navigation route to the safety support screen.
 */
@Serializable
data class SafetyScreenRoute(
    val fromServer: Boolean = false,
)
