/*
 * Builds a no-argument callback that calls navigator.back() when invoked.
 */
package com.bririlia.demo.ui.screens.staff

import com.bririlia.demo.ui.navigation.Navigator

internal fun staffBackAction(navigator: Navigator): () -> Unit = { navigator.back() }
