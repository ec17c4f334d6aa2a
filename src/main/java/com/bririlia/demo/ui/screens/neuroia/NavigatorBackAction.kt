package com.bririlia.demo.ui.screens.neuroia

import com.bririlia.demo.ui.navigation.Navigator

/** Acción de retroceso que delega en [Navigator.back]. */
internal fun navigatorBackAction(navigator: Navigator): () -> Unit = navigator::back
