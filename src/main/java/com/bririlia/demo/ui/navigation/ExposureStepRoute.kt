/*
 * Serializable value carrying one Int level; equality, hashing and encoded form depend only on it.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ExposureStepRoute(val level: Int)
