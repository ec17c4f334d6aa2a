/*
 * Serializable singleton with no fields, so it carries no data of its own.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Tools
