/*
 * Field-free serializable singleton; any two references to it compare equal and encode
 * identically.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Commitment
