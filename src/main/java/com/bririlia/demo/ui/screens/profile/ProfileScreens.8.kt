package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.navigation.Navigator
import kotlinx.coroutines.launch

@Composable
fun PreferencesScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    // The initial value is null until the settings flow first emits, which keeps the screen empty
    // instead of briefly showing default toggle states.
    val preferences by container.settings.preferences.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    PsicoScreen("Preferencias", topBar = { PsicoTopBar(onBack = navigator::back) }) {
        // Nothing is shown until the stored preferences have loaded.
        val p = preferences ?: return@PsicoScreen
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Turning spoken responses off also clears hands-free first, in the same coroutine, so
            // hands-free is never left on without spoken responses. Turning them on leaves
            // hands-free as it was.
            SettingSwitch("Respuestas habladas", "NeuroIA lee sus respuestas en voz alta con la voz de tu teléfono.", p.spokenResponses, { scope.launch { if (!it) container.settings.autoListenAfterAi(false); container.settings.spokenResponses(it) } })
            // The switch shows p.handsFree but writes through autoListenAfterAi. It is disabled
            // while spoken responses are off, matching the rule enforced on the switch above.
            SettingSwitch("Conversación manos libres", "Después de que NeuroIA hable, el micrófono se vuelve a abrir. Requiere respuestas habladas y permiso de micrófono.", p.handsFree, { scope.launch { container.settings.autoListenAfterAi(it) } }, p.spokenResponses)
            SettingSwitch("Enviar al terminar de dictar", "Lo que dictas se envía a NeuroIA en cuanto terminas de hablar, sin revisarlo antes. Desactivado, el texto queda en el cuadro para que lo corrijas y lo envíes tú.", p.autoSendDictation, { scope.launch { container.settings.autoSendDictation(it) } })
            VoiceSettings(p, container.settings)
        }
        Spacer(Modifier.height(16.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) { Text("Psico Care", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle); Text("Versión 1.3.5", color = BririLiaColors.lavender, style = BririLiaTextStyles.label); Text("Contacto: ayuda@correo.example", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall) }
    }
}

@Composable
private fun SettingSwitch(title: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(Modifier.fillMaxWidth().background(BririLiaColors.surfaceHigh, RoundedCornerShape(18.dp)).padding(12.dp)) { Column(Modifier.weight(1f)) { Text(title, fontWeight = FontWeight.Bold, color = BririLiaColors.white); Text(description, color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall) }; Switch(checked, onChange, enabled = enabled) }
}

@Composable
fun LegalScreen(navigator: Navigator) {
    // Back goes straight to navigator.back, and the top bar actions are hidden on this screen.
    PsicoScreen("Términos y políticas", topBar = { PsicoTopBar(onBack = navigator::back, title = "Términos y políticas") }) { LegalHub() }
}
