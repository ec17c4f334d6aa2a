/*
 * Serializable record for one resource, with four required non-null string fields.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResourceDto(
    val id: String,
    val kind: String,
    val name: String,
    val phone: String
)
