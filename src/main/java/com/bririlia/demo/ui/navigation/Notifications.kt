/*
 * Serializable singleton with no fields, so encoding it carries no data.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Notifications
