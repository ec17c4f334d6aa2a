/*
 * Holds one support request's topic, contact method, status, and its creation and update times.
 */
package com.bririlia.demo.core.model

data class SupportRequest(
    val requestId: String,
    val topic: SupportTopic,
    val contactMethod: ContactMethod,
    val status: SupportStatus,
    val createdAt: Long,
    val updatedAt: Long,
)
