/*
 * Argument-free serializable singleton; unlike the journal detail class, it carries no entry
 * identifier.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Journal
