/*
 * Serializable singleton without fields, so there is nothing to pass in.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Profile
