package com.bririlia.demo.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import com.bririlia.demo.AppContainer

/**
 * Punto de entrada compositivo de la app.
 *
 * Provee las dependencias via [CompositionLocalProvider]
 * y recrea la navegacion cuando cambia la clave del perfil.
 */
@Composable
fun BririLiaApp(
    container: AppContainer,
    startAtLanding: Boolean = false,
) {
    CompositionLocalProvider(LocalAppContainer provides container) {
        // A new profile key discards the whole navigation subtree, including its back stack and
        // remembered state.
        key(container.profile.key) {
            BririLiaNavHost(startAtLanding = startAtLanding)
        }
    }
}
