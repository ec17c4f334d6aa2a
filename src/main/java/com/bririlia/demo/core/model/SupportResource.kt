/*
 * Holds a support resource's id, kind, display name and phone number as text.
 */
package com.bririlia.demo.core.model

data class SupportResource(
    val id: String,
    val kind: String,
    val name: String,
    val phone: String,
)
