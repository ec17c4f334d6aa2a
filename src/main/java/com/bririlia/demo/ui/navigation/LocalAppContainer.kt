package com.bririlia.demo.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.AppContainer

/**
 * Clave de CompositionLocal con el grafo de dependencias.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    // Fails fast if a composable reads the container outside BririLiaApp's provider.
    error("AppContainer not provided")
}

/**
 * Crea un ViewModel con acceso al [AppContainer] y a un
 * [SavedStateHandle].
 *
 * @param T tipo del ViewModel.
 * @param key identificador opcional para viewModels
 * @param create fabrica que recibe el container y el handle
 * @return instancia del ViewModel
 */
@Composable
inline fun <reified T : ViewModel> containerViewModel(
    key: String? = null,
    crossinline create: (AppContainer, SavedStateHandle) -> T,
): T {
    val container = LocalAppContainer.current
    val factory = viewModelFactory {
        // The initializer runs only when the store has no ViewModel for this type and key, so
        // create is not re-run on recomposition.
        initializer { create(container, createSavedStateHandle()) }
    }
    // Distinct keys give separate instances of the same type within one owner.
    return viewModel(T::class, key = key, factory = factory)
}
