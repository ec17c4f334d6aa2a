/*
 * Serializable value wrapping one Long entryId; two instances are equal exactly when their ids
 * match.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class JournalDetail(val entryId: Long)
