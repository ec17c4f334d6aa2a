/*
 * A no-argument callback object that navigates back each time it is invoked.
 */
package com.bririlia.demo.ui.screens.account

import com.bririlia.demo.ui.navigation.Navigator

private class BackAction(private val navigator: Navigator) : () -> Unit {

    override fun invoke() = navigator.back()
}
