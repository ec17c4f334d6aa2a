/*
 * Serializable value holding a single request id string, which has no default and must be
 * supplied.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SupportSent(val requestId: String)
