/*
 * Marks who authored a chat message, the user or the assistant.
 */
package com.bririlia.demo.core.model

enum class ChatRole { USER, ASSISTANT }
