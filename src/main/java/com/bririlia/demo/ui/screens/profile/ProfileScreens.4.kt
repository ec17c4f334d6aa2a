package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import kotlinx.coroutines.launch

@Composable
fun EditProfileScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // A null initial value stands for "preferences not loaded yet" until the first emission
    // arrives.
    val prefsState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    // Null means "not yet initialised from preferences", which is a different state from an empty
    // name the user typed.
    val nameState = rememberSaveable { mutableStateOf<String?>(null) }

    // Initialize once with the current value once it loads.
    LaunchedEffect(prefsState.value) {
        // Only the first loaded value fills the field. Later preference emissions, or a name
        // restored by rememberSaveable, are never overwritten, so user edits survive.
        if (nameState.value == null && prefsState.value != null) {
            nameState.value = prefsState.value!!.profileName
        }
    }

    PsicoScreen(
        title = "Información personal",
        topBar = {
            PsicoTopBar(
                onBack = navigator::pop,
                title = "Información personal",
            )
        },
        bottomBar = {
            PrimaryButton(
                "Guardar",
                onClick = {
                    scope.launch {
                        // If preferences never loaded and the user typed nothing, this saves an
                        // empty string. The screen pops only after the save returns. The scope is
                        // tied to this screen, so leaving it first cancels the save.
                        container.settings.saveProfileName(nameState.value ?: "")
                        navigator.back()
                    }
                },
            )
        },
    ) {
        Spacer(Modifier.height(8.dp))
        Text("Nombre o apodo", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.fillMaxWidth().clip(BririLiaShapes.field).background(BririLiaColors.cardFill).padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = nameState.value ?: "",
                onValueChange = { nameState.value = it.take(40) },
                textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
                cursorBrush = SolidColor(BririLiaColors.violet),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Nombre para saludarte" },
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Este nombre solo se usa para saludarte y queda en tu teléfono; no se envía al servidor.",
            color = BririLiaColors.lavender,
            style = BririLiaTextStyles.bodySmall,
        )
    }
}

@Composable
fun AccessibilityScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val pState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    // Reads the state each time it is called, so every row sees the latest emitted preferences on
    // recomposition.
    fun prefs() = pState.value

    PsicoScreen(
        title = "Accesibilidad",
        topBar = {
            PsicoTopBar(
                onBack = navigator::pop,
                title = "Accesibilidad",
            )
        },
        bottomBar = {
            PrimaryButton("Listo", onClick = { navigator.back() })
        },
    ) {
        Spacer(Modifier.height(8.dp))
        SettingsToggleRow(
            "Movimiento reducido", "Reduce animaciones y transiciones.",
            prefs()?.reduceMotion ?: false,
            { v -> scope.launch { container.settings.setReduceMotion(v) } },
        )
        SettingsToggleRow(
            "Contraste mejorado", "Aumenta el contraste de textos y bordes.",
            prefs()?.highContrast ?: false,
            { v -> scope.launch { container.settings.setHighContrast(v) } },
        )
        // Shows "M" until preferences load.
        SettingsRow("Texto más grande", "${prefs()?.textScale ?: "M"} · Cambiar desde el selector")
        SettingsRow("Voz: guía lectora sobre textos evaluativos", "Próximamente")
        SettingsRow("Sonido breve", "Próximamente (siempre con Silenciar todo apagado)")
    }
}
