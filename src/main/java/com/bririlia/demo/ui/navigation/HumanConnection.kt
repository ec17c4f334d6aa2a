/*
 * Serializable data object without fields, so serializing and restoring it yields the same single
 * instance.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HumanConnection
