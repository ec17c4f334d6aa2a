/*
 * Serializable singleton with no fields; as a data object it has one instance.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object StaffAccess
