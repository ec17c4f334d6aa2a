/*
 * Lists the lifecycle states of an exposure step.
 */
package com.bririlia.demo.core.model

enum class ExposureState {
    LOCKED, AVAILABLE, ACTIVE, COMPLETED;

    companion object {
        /**
         * Unlike ActivityType.fromName, a null or unrecognized name never yields null here. It
         * falls back to LOCKED.
         */
        fun fromName(name: String?): ExposureState = entries.firstOrNull { it.name == name } ?: LOCKED
    }
}
