/*
 * Flow collector of Unit signals that calls the navigator's back method once per emitted value.
 */
package com.bririlia.demo.ui.screens.exposure

import com.bririlia.demo.ui.navigation.Navigator

import kotlinx.coroutines.flow.FlowCollector

internal class ExposureStepBackCollector(
    private val navigator: Navigator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navigator.back()
    }
}
