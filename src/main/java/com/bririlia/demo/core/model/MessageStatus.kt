package com.bririlia.demo.core.model

/** Estado de entrega/subida de un mensaje. */
enum class MessageStatus {
    /**
     * Declaration order sets each ordinal, so reordering constants changes ordinal values and
     * comparisons.
     */
    SENDING,
    FAILED,
    SENT,
    UPLOAD_PENDING,
}
