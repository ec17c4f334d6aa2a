package com.bririlia.demo.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf
import com.bririlia.demo.AppContainer

/**
 * Clave de CompositionLocal con el grafo de dependencias.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    // Fails fast if a composable reads the container outside BririLiaApp's provider.
    error("AppContainer not provided")
}
