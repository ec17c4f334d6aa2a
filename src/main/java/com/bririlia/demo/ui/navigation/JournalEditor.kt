/*
 * Serializable type holding one entry id, which defaults to -1 when omitted.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class JournalEditor(val entryId: Long = -1)
