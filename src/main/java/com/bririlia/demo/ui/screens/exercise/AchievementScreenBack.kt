/*
 * Wraps a Navigator as a no-argument callback; each invocation calls the navigator's back method.
 */
package com.bririlia.demo.ui.screens.exercise

import com.bririlia.demo.ui.navigation.Navigator

/** Back callback declared in [AchievementScreen]. */
internal class AchievementScreenBack(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.back()
    }
}
