/*
 * Stateless serializable data object; equality and toString come from its name.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ProfileSetup
