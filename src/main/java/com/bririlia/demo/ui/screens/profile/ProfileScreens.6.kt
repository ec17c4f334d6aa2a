package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririlia.demo.AppContainer
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.navigation.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun privacyTopBarContent(navigator: Navigator) {
    PsicoTopBar(title = "Privacidad y seguridad", onBack = navigator::back)
}

/**
 * Extension on ColumnScope, so it must be called inside a Column. Every value shown is read from
 * the current preferences, so the screen follows each change to them.
 */
@Composable
private fun ColumnScope.privacyScreenContent(
    preferences: State<AppPreferences>,
    scope: CoroutineScope,
    container: AppContainer,
    confirmErase: MutableState<Boolean>,
) {
    // When privacyPreferences yields null, nothing below is drawn, not even the introductory text.
    val prefs = privacyPreferences(preferences) ?: return

    Text(
        "Cada permiso es independiente. Puedes retirarlo cuando quieras; " +
            "Android también puede revocarlo desde Ajustes.",
        style = BririLiaTextStyles.bodySmall,
        color = BririLiaColors.lavender,
    )
    Spacer(Modifier.height(12.dp))

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A switch is checked only for GRANTED; every other ConsentState shows as off, and the
        // subtitle spells out the exact state. The update runs in a coroutine on the given scope,
        // so the switch flips only once the preferences state carries the new value.
        SettingSwitch(
            title = "Cámara (presencia en el chat)",
            subtitle = "Solo detecta en el teléfono si hay alguien frente a la cámara " +
                "mientras conversas; sin fotos, video ni reconocimiento. Se activa desde " +
                "el chat y muestra un indicador. Estado: ${consentText(prefs.presenceConsent)}.",
            checked = prefs.presenceConsent == ConsentState.GRANTED,
            onCheckedChange = { checked ->
                scope.launch { container.privacy.updatePresence(checked) }
            },
        )
        // Análisis visual: el servidor recibe fotos y las describe. Sólo se ofrece a
        // cuentas con sesión y se habilita cuando la presencia ya está permitida (o si
        // ya está activo, para poder retirarlo).
        if (!container.profile.isAnonymous) {
            // While disabled, the switch still shows the stored visual analysis state, because
            // checked does not depend on the presence consent.
            SettingSwitch(
                title = "Análisis visual (envía fotos)",
                subtitle = "Con la cámara activa en el chat, envía de vez en cuando una foto " +
                    "pequeña para que el servidor describa lo que muestras (objetos, lugar y " +
                    "acciones o posturas visibles). No deduce emociones ni salud; no se guardan " +
                    "fotos ni se reconocen personas. Requiere el permiso de cámara de arriba. " +
                    "Estado: ${consentText(prefs.visualAnalysisConsent)}.",
                checked = prefs.visualAnalysisConsent == ConsentState.GRANTED,
                onCheckedChange = { checked ->
                    scope.launch { container.privacy.updateVisualAnalysis(checked) }
                },
                enabled = prefs.presenceConsent == ConsentState.GRANTED ||
                    prefs.visualAnalysisConsent == ConsentState.GRANTED,
            )
        }
        SettingSwitch(
            title = "Micrófono (dictado)",
            subtitle = "Voz a texto para tus mensajes; Psico Care no guarda audio. " +
                "Estado: ${consentText(prefs.microphoneConsent)}.",
            checked = prefs.microphoneConsent == ConsentState.GRANTED,
            onCheckedChange = { checked ->
                scope.launch { container.privacy.updateMicrophone(checked) }
            },
        )
        // Private mode is a plain Boolean rather than a ConsentState, so its subtitle carries no
        // status text.
        SettingSwitch(
            title = "Sesión privada",
            subtitle = "No guardar las conversaciones con NeuroIA, ni en este " +
                "teléfono ni en tu cuenta. Tampoco utiliza ni crea recuerdos.",
            checked = prefs.privateMode,
            onCheckedChange = { checked ->
                scope.launch { container.privacy.updatePrivateMode(checked) }
            },
        )
    }

    Spacer(Modifier.height(16.dp))
    PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        Text(
            "Qué se guarda y dónde",
            style = BririLiaTextStyles.cardTitle,
            color = BririLiaColors.pale,
        )
        Spacer(Modifier.height(6.dp))
        // Lines appear in list order. The conversations line and the messages line both depend on
        // keepsInAccount, so they always change together. The messages line gets the base URL
        // after the override from preferences is applied, so it follows changes to that setting.
        listOf(
            "Diario, retos y progreso: solo en este teléfono " +
                "(excluidos de copias en la nube), separados por cuenta.",
            if (container.conversations.keepsInAccount) {
                "Conversaciones con NeuroIA: en este teléfono y en tu cuenta, " +
                    "para recuperarlas al volver a entrar o desde otro teléfono."
            } else {
                "Conversaciones con NeuroIA: solo en este teléfono, " +
                    "porque usas Psico Care sin cuenta."
            },
            "Cuenta: Firebase Authentication (Google) guarda tu correo y verifica tu " +
                "contraseña; Psico Care nunca la ve. El servidor de Psico Care registra " +
                "solo un identificador de la cuenta y la fecha de acceso.",
            PrivacyCopy.messagesLine(
                BririLiaApiClient.effectiveBaseUrl(prefs.apiBaseUrlOverride),
                container.conversations.keepsInAccount,
            ),
            "Solicitudes de apoyo humano: se guardan en el servidor para que alguien pueda contactarte.",
            "Cámara en el chat: la presencia se detecta solo en tu teléfono. Si activas " +
                "el análisis visual, se envían fotos pequeñas de vez en cuando al servidor " +
                "de Psico Care, que usa un servicio externo para describirlas y no las " +
                "guarda; NeuroIA recibe solo esa descripción en texto. El micrófono nunca " +
                "envía audio al servidor de Psico Care.",
            "Dictado por voz: si tu teléfono no puede reconocer voz sin conexión, usa el " +
                "servicio de voz del teléfono, que puede enviar el audio a su proveedor. " +
                "Psico Care no graba ni guarda el audio.",
            "Recuerdos: solo si activas Usar recuerdos; sirven para adaptar futuras " +
                "conversaciones. Puedes revisarlos, corregirlos y borrarlos. Caducan en un " +
                "máximo de 90 días y no se incluyen en copias de recuperación. La sesión " +
                "privada no los utiliza ni los crea.",
            "Fuentes en internet: BririLia puede consultar páginas oficiales para " +
                "información psicológica general. No envía tu conversación ni tus recuerdos; " +
                "solo comparte un tema general o abre páginas elegidas por tema. Al abrir una " +
                "fuente sales a un sitio externo, que puede recibir datos de conexión.",
            "Para responder, BririLia procesa el texto y los recuerdos pertinentes que " +
                "autorizaste mediante un servicio externo. En Términos y políticas puedes " +
                "consultar quién lo recibe. No se promete confidencialidad absoluta.",
            "Psico Care no incluye analítica ni rastreadores.",
        ).forEach { line ->
            Text("• $line", modifier = Modifier.padding(top = 4.dp),
                style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
        }
    }

    Spacer(Modifier.height(16.dp))
    // Tapping only sets confirmErase to true; nothing is erased here, and whoever holds that state
    // decides what happens next.
    SecondaryButton(
        text = "Borrar mis datos de este teléfono",
        onClick = { confirmErase.value = true },
        color = BririLiaColors.plum,
    )

    Spacer(Modifier.height(16.dp))
    // The memory controls receive the same privateMode value as the switch above, so both always
    // reflect one setting.
    MemoryControls(prefs.privateMode)
}
