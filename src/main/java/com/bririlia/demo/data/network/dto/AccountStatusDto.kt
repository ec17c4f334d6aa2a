/*
 * Serializable holder for one account status string read from network data.
 */
package com.bririlia.demo.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccountStatusDto(val status: String)
