/*
 * Serializable singleton with no arguments, unlike the exposure step class, which carries a level.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ExposureRoute
