package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator

@Composable
private fun SettingSwitch(
    title: String,
    body: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true
) = PsicoCard(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all the leftover width, which keeps the switch pinned to the
        // end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
            Text(body, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
        }
        Spacer(Modifier.width(10.dp))
        // The switch has no text label of its own, so the card title is set as its content
        // description for screen readers.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedTrackColor = BririLiaColors.violet,
                checkedThumbColor = BririLiaColors.pale
            ),
            modifier = Modifier.semantics { contentDescription = title }
        )
    }
}

@Composable
fun PrivacyScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    // This scope is cancelled when PrivacyScreen leaves composition, so any work launched in it
    // stops with the screen.
    val scope = rememberCoroutineScope()
    // initialValue = null means prefs stays null until the settings flow first emits, so
    // everything below must treat null as still loading. Collection pauses while the lifecycle is
    // below STARTED.
    val prefs by container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    // remember, not rememberSaveable, so an open dialog closes on activity recreation.
    var showConsentDialog by remember { mutableStateOf(false) }

    PsicoScreen(
        title = "Privacidad y seguridad",
        topBar = { PrivacyTopBar(navigator) }
    ) {
        privacyScreenBody(prefs, scope, container) { showConsentDialog = true }
    }

    // Both buttons and an outside tap clear the same flag to close the dialog.
    if (showConsentDialog) {
        AlertDialog(
            onDismissRequest = { showConsentDialog = false },
            confirmButton = {
                PrivacyConfirmButton(scope, container, navigator) { showConsentDialog = false }
            },
            dismissButton = { PrivacyDismissButton { showConsentDialog = false } },
            title = { Text("¿Qué es el consentimiento informado?") },
            text = { PrivacyDialogText(container) },
            containerColor = BririLiaColors.cardSolid
        )
    }
}

private fun consentText(state: ConsentState?) = when (state) {
    ConsentState.GRANTED -> "Aceptado"
    ConsentState.DECLINED -> "Rechazado"
    // Any other state, or none at all, counts as undecided.
    else -> "Sin decidir"
}

private fun setNameContentDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Nombre o apodo"
}
