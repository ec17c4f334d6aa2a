/*
 * Callback that calls openAppSettings on the given permission, with no other effect.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.ui.permissions.RuntimePermission

internal class OpenAppSettingsAction(
    private val permission: RuntimePermission,
) : () -> Unit {
    override fun invoke() {
        permission.openAppSettings()
    }
}
