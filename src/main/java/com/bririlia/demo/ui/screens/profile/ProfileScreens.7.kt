package com.bririlia.demo.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.AppContainer
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.navigation.Landing
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun dismissDeleteDataDialog(showDialog: MutableState<Boolean>) {
    setPrivacyDialogOpen(showDialog, false)
}

@Composable
private fun DeleteDataDialogText(container: AppContainer) {
    Text(
        "Se eliminar\u00e1n tu diario, conversaciones, progreso, retos y preferencias de este tel\u00e9fono. No se puede deshacer." +
            (if (container.conversations.keepsInAccount)
                " Las conversaciones guardadas en tu cuenta siguen all\u00ed; puedes eliminarlas desde \u00abTus conversaciones\u00bb."
            else "")
    )
}

@Composable
private fun DeleteDataConfirmButton(
    scope: CoroutineScope,
    container: AppContainer,
    navigator: Navigator,
    showDialog: MutableState<Boolean>,
) {
    // The dialog closes before the wipe begins rather than staying open while it runs.
    TextButton(onClick = {
        setPrivacyDialogOpen(showDialog, false)
        // Wipes the local data off the main thread, then leaves the screen
        scope.launch {
            // Navigation runs only after clearLocalData returns, so the start screen never sees
            // data being deleted.
            container.clearLocalData()
            navigator.reset(Landing)
        }
    }) {
        Text("Eliminar")
    }
}

@Composable
private fun DeleteDataDismissButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { setPrivacyDialogOpen(showDialog, false) }) {
        Text("Cancelar")
    }
}

@Composable
fun PreferencesScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Null means the preferences have not loaded yet, and seeding waits for it.
    val prefsState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    val apiOverride = rememberSaveable { createApiOverrideState() }
    // Seeds the editable override from the stored preferences once they are loaded
    LaunchedEffect(currentPreferences(prefsState)) {
        // Seeds only while the override is still null, so a later preferences emission never
        // overwrites what the user typed. If the stored override is itself null, the state stays
        // null and the next emission tries again.
        if (readApiOverride(apiOverride) == null && currentPreferences(prefsState) != null) {
            setApiOverride(apiOverride, currentPreferences(prefsState)!!.apiBaseUrlOverride)
        }
    }
    PsicoScreen(
        title = "Preferencias",
        topBar = { preferencesTopBar(navigator) },
        content = { PreferencesContent(scope, container, apiOverride, prefsState) },
    )
}

/**
 * Null marks "not seeded yet"; rememberSaveable keeps edits across recreation.
 */
private fun createApiOverrideState(): androidx.compose.runtime.MutableState<String?> = androidx.compose.runtime.mutableStateOf(null)
private fun readApiOverride(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

@Composable
private fun preferencesTopBar(navigator: Navigator) {
    PsicoTopBar(title = "Preferencias", onBack = navigator::back)
}
