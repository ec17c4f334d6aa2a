/*
 * Wraps a receiver as a zero-argument function that calls back() on it as a Navigator.
 */
package com.bririlia.demo.ui.screens.simulation

import com.bririlia.demo.ui.navigation.Navigator
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ChatScreenBackReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, Navigator::class.java, "back", "back()V", 0),
    Function0<Any?> {

    /**
     * Any non-Navigator receiver makes this cast throw.
     */
    override fun invoke() {
        (receiver as Navigator).back()
    }
}
