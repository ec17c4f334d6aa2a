/*
 * Wraps a Navigator as a no-argument callback; each invocation calls the navigator's back method.
 */
package com.bririlia.demo.ui.screens.exposure

import com.bririlia.demo.ui.navigation.Navigator

/** Back callback declared in [ExposureRouteScreen]. */
internal class ExposureRouteBack(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
