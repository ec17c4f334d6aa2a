/*
 * Wraps a single navigator back step as a plain no-argument callback.
 */
package com.bririlia.demo.ui.screens.profile

import com.bririlia.demo.ui.navigation.Navigator

internal class EditProfileBackNavigation(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
