/*
 * Field-free serializable singleton; every reference is the same single instance.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Preferences
