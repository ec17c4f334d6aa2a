/*
 * Serializable type holding one flag, fromOnboarding, which is false unless passed.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class MoodCheckIn(val fromOnboarding: Boolean = false)
