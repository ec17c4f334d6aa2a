/*
 * Serializable data object with no properties, so it holds no state.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Privacy
