/*
 * Adapts a Navigator into a plain no-argument callback that calls back on every invocation.
 */
package com.bririlia.demo.ui.screens.exercise

import com.bririlia.demo.ui.navigation.Navigator

/** Back callback declared in [BreathingScreen]. */
internal class BreathingScreenBack(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
