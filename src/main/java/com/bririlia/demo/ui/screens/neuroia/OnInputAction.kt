/*
 * Forwards each input string unchanged to the view model's onInput.
 */
package com.bririlia.demo.ui.screens.neuroia

internal class OnInputAction(
    private val viewModel: NeuroIaChatViewModel,
) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.onInput(input)
    }
}
