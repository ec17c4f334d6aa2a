/*
 * Declares a serializable singleton with no fields, so this navigation destination carries no
 * arguments.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object Accessibility
