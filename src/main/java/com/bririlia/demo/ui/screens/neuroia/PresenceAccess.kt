package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.ui.permissions.PermissionStatus

/**
 * What the chat screen must do, and in what order, to put the camera on.
 *
 * Each answer goes back into [next], and the step it yields is what runs next.
 * [PresenceStep.START] is reachable from exactly one permission status.
 */
object PresenceAccess {
    /**
     * Check order matters: a missing camera wins over missing consent, and consent wins over
     * permission.
     */
    fun next(hasCamera: Boolean, consent: ConsentState?, permission: PermissionStatus): PresenceStep =
        when {
            !hasCamera -> PresenceStep.NO_CAMERA
            // A null consent also leads to EXPLAIN.
            consent != ConsentState.GRANTED -> PresenceStep.EXPLAIN
            permission == PermissionStatus.GRANTED -> PresenceStep.START
            // Every other status, including an ordinary denial, asks again.
            permission == PermissionStatus.PERMANENTLY_DENIED -> PresenceStep.OPEN_SETTINGS
            else -> PresenceStep.ASK_PERMISSION
        }

    /**
     * Matches next() yielding START, with presenceOn also required.
     */
    fun cameraMayRun(presenceOn: Boolean, hasCamera: Boolean, consent: ConsentState?, permission: PermissionStatus): Boolean =
        presenceOn &&
            hasCamera &&
            consent == ConsentState.GRANTED &&
            permission == PermissionStatus.GRANTED

    /**
     * On returning to the screen, tells whether the camera the user wanted may
     * now be turned on.
     */
    fun startAfterReturning(wanted: Boolean, hasCamera: Boolean, consent: ConsentState?, permission: PermissionStatus): Boolean =
        wanted && next(hasCamera, consent, permission) == PresenceStep.START
}
