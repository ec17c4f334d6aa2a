/*
 * Wraps a receiver as a zero-argument function that calls retry() on it as a SimulationViewModel.
 */
package com.bririlia.demo.ui.screens.simulation

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SimulationViewModelRetryReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SimulationViewModel::class.java, "retry", "retry()V", 0),
    Function0<Any?> {

    /**
     * A receiver of any other type makes this cast throw.
     */
    override fun invoke() {
        (receiver as SimulationViewModel).retry()
    }
}
