/*
 * Wraps the navigator's back() as a no-argument callback usable wherever a plain function is
 * expected.
 */
package com.bririlia.demo.ui.navigation

internal class BackNavigation(private val navigator: Navigator) : () -> Unit {
    override fun invoke() = navigator.back()
}
