/*
 * Turns each emitted account event into a side effect: Back calls the navigator, and Restart
 * restarts the app from the context's Activity.
 */
package com.bririlia.demo.ui.screens.account

import android.content.Context
import com.bririlia.demo.ui.navigation.AppRestart
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.findActivity
import kotlinx.coroutines.flow.FlowCollector

internal class AccountEventCollector(
    private val context: Context,
    private val navigator: Navigator,
) : FlowCollector<AccountEvent> {

    override suspend fun emit(value: AccountEvent) {
        when (value) {
            AccountEvent.Back -> navigator.back()
            // Restart needs an Activity; if findActivity finds none for this context, the event is
            // silently dropped.
            AccountEvent.Restart -> context.findActivity()?.let(AppRestart::restart)
        }
    }
}
