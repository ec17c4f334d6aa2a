/*
 * Adapts a Navigator into a plain no-argument callback that calls back on every invocation.
 */
package com.bririlia.demo.ui.screens.exposure

import com.bririlia.demo.ui.navigation.Navigator

/** Back callback declared in [ExposureStepScreen]. */
internal class ExposureStepBack(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
