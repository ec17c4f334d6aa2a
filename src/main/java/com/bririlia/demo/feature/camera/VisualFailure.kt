package com.bririlia.demo.feature.camera

/**
 * Closed set of observation failures.
 *
 * Transient failures back off and allow a later retry; permanent ones end
 * analysis and leave the camera in presence-only mode.
 */
enum class VisualFailure(val permanent: Boolean) {
    OFFLINE(false),
    TIMEOUT(false),
    SERVER(false),
    /**
     * From QUOTA on, failures are permanent: onFailure switches to presence only and drops the
     * observation.
     */
    QUOTA(true),
    DISABLED(true),
    ACCOUNT(true),
    CONSENT(true),
}
