/*
 * Serializable singleton carrying no fields, so all its uses are identical.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Progress
