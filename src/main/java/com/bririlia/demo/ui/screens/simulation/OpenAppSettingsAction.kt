/*
 * Wraps a runtime permission as a plain callback that calls its openAppSettings method.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.ui.permissions.RuntimePermission

internal class OpenAppSettingsAction(private val permission: RuntimePermission) : () -> Unit {
    override fun invoke() {
        permission.openAppSettings()
    }
}
