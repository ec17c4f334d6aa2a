package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.LinkText
import com.bririlia.demo.ui.components.NavigationRow
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.navigation.Navigator

// Profile screen content: professional access link, header with the avatar
// and the greeting, the account card, the list of navigation rows and the
// logout button.
@Composable
fun ProfileScreenContent(
    navigator: Navigator,
    isAuthenticated: Boolean,
    prefState: State<AppPreferences?>,
    cardVisible: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    LinkText("Acceso profesional", onClick = { openProfessionalAccess(navigator) })

    Spacer(Modifier.height(10.dp))
    // Tarjeta de perfil: avatar + identidad.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 96dp outer box holds the 90dp circle at top-start. This leaves 6dp free on the right
        // and bottom edges.
        Box(Modifier.size(96.dp), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .size(90.dp)
                    .clip(BririLiaShapes.circle)
                    .background(BririLiaColors.lavender)
                    .border(3.dp, BririLiaColors.violet, BririLiaShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                AssetImage(R.drawable.nav_profile, null, Modifier.size(width = 40.dp, height = 46.dp))
            }
        }
        Spacer(Modifier.width(16.dp))
        Column {
            // prefState.value is read inside this Column, so a change to the preferences
            // recomposes only this scope. It is null until preferences exist, which the fallback
            // below covers.
            val prefs = prefState.value
            // Falls back to a generic title when there is no name or it is blank.
            val name = prefs?.displayName?.takeIf { it.isNotBlank() } ?: "Tu perfil"
            Text(name, style = BririLiaTextStyles.title, color = BririLiaColors.pale)
            // The subtitle depends only on isAuthenticated, not on whether a display name is
            // stored.
            Text(
                if (isAuthenticated) "Cuenta de Psico Care" else "Perfil en este teléfono · sin cuenta",
                style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Aquí también estás en buenas manos 💜",
                style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale,
            )
        }
    }

    Spacer(Modifier.height(14.dp))
    PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        // The card's own content scope is handed on as this. cardVisible is passed as the mutable
        // state itself, so profileCardContent can both read and change it.
        profileCardContent(isAuthenticated, navigator, cardVisible, this)
    }

    Spacer(Modifier.height(14.dp))
    // spacedBy adds 10dp between rows only, with none before the first row or after the last.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        NavigationRow(R.drawable.badge_person, "Información personal", "Editar tus datos básicos.", onClick = { openPersonalInfo(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_bell, "Notificaciones", "Tus avisos y solicitudes.", onClick = { openNotifications(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_lock, "Privacidad y seguridad", "Permisos, datos y modo privado.", onClick = { openPrivacy(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_sliders, "Preferencias", "Voz, respuestas habladas y más.", onClick = { openPreferences(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_help, "Ayuda y soporte", "Conexión humana y mis solicitudes.", onClick = { openHelp(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_document, "Términos y políticas", "Conoce más sobre Psico Care.", onClick = { openTerms(navigator) }, iconSize = 40.dp)
    }

    Spacer(Modifier.height(14.dp))
    // Tapping only raises the confirmation flag. Nothing is cleared here, so the actual logout or
    // return must happen wherever showLogoutConfirm is observed. The label tracks isAuthenticated,
    // so guests see a different wording for the same action.
    SecondaryButton(
        text = if (isAuthenticated) "Cerrar sesión" else "Volver a la presentación",
        onClick = { showLogoutConfirm.value = true },
        color = BririLiaColors.plum,
    )
}
