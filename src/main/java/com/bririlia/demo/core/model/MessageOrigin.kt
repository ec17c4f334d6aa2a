package com.bririlia.demo.core.model

/** Quién produjo un mensaje. */
enum class MessageOrigin {
    /**
     * Declaration order sets each ordinal, so reordering constants changes ordinal values and
     * comparisons.
     */
    PERSON,
    MODEL,
    SAFETY,
    DEMO,
    PRESENCE,
}
