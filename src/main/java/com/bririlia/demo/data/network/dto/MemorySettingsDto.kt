/*
 * Holds the memory on/off setting for serialization; input that lacks consentVersion decodes to
 * its default value.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MemorySettingsDto(
    val enabled: Boolean,
    val consentVersion: String = "memory-consent-1",
)
