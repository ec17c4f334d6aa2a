/*
 * Stateless serializable singleton; data object also gives it a readable toString and consistent
 * equality.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object EditProfile
