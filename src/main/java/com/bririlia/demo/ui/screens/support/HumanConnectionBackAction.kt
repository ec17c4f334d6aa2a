/*
 * Function-typed callback that forwards each invocation to the navigator's back navigation.
 */
package com.bririlia.demo.ui.screens.support

import com.bririlia.demo.ui.navigation.Navigator

private class HumanConnectionBackAction(private val navigator: Navigator) : () -> Unit {
    override fun invoke() { navigator.back() }
}
