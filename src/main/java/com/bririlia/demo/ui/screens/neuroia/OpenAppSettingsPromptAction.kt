/*
 * Callback with the same body as OpenAppSettingsAction: it calls openAppSettings on the
 * permission.
 */
package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.ui.permissions.RuntimePermission

internal class OpenAppSettingsPromptAction(
    private val permission: RuntimePermission,
) : () -> Unit {
    override fun invoke() {
        permission.openAppSettings()
    }
}
