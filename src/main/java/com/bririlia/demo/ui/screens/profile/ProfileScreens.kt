/*
 * Compose screens for the profile tab and the settings pages it opens: the profile page with its
 * exit flow, name editing, accessibility, privacy with data deletion, preferences and terms. All
 * screens except the terms page collect the same preferences flow from the app container with a
 * null initial value, so each shows defaults or nothing until the first value arrives, and each
 * writes changes by launching suspend calls on a scope tied to its composition. Dialogs are driven
 * by MutableState flags owned by the screen that draws them and passed down to the buttons that
 * flip them. The exit flow runs in a fixed order: confirm dialog, a session end launched in a
 * coroutine that fills an outcome state, a result dialog, then a reset to the landing screen or a
 * restart of the app. The editable name and API address start null and are seeded once from the
 * loaded preferences, so later emissions never overwrite what the user typed.
 */
package com.bririlia.demo.ui.screens.profile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.AppContainer
import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.account.ExitOutcome
import com.bririlia.demo.data.account.SignOutMessages
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.local.preferences.ConsentState
import com.bririlia.demo.data.network.BririLiaApiClient
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.LinkText
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.NavigationRow
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.navigation.Accessibility
import com.bririlia.demo.ui.navigation.AccountAccess
import com.bririlia.demo.ui.navigation.AppRestart
import com.bririlia.demo.ui.navigation.EditProfile
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.Landing
import com.bririlia.demo.ui.navigation.Legal
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.Notifications
import com.bririlia.demo.ui.navigation.Preferences
import com.bririlia.demo.ui.navigation.Privacy
import com.bririlia.demo.ui.navigation.StaffAccess
import com.bririlia.demo.ui.navigation.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Header row of the profile screen: a back button to the home tab, the logo
// and a button that opens the profile editor.
@Composable
internal fun ProfileHeader(
    navigator: Navigator,
) {
    // The Box stacks its three children and each one aligns itself, so the logo stays centred
    // whatever the widths of the back button and the text button.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // remember(navigator) keeps the same click lambda across recompositions and builds a new
        // one only for a different navigator; this button selects the home tab through
        // navigator.tab rather than calling back.
        RoundAssetButton(
            R.drawable.ui_btn_back,
            "Volver",
            remember(navigator) { { navigator.tab(MainTab.HOME) } },
            Modifier.align(Alignment.CenterStart),
        )
        AssetImage(R.drawable.brand_logo_wordmark, "Psico Care", Modifier.width(110.dp).align(Alignment.Center))
        // Same remember pattern as the back button; it opens the same editor as the first
        // navigation row, and its label comes from ProfileScreenButtonLabel.
        TextButton(
            onClick = remember(navigator) { { navigator.go(EditProfile) } },
            modifier = Modifier.align(Alignment.CenterEnd),
        ) { ProfileScreenButtonLabel() }
    }
}

/** The "Editar" label of the header button; its text stands in the composable singletons. */
@Composable
private fun RowScope.ProfileScreenButtonLabel() =
    ComposableSingletonsProfileScreens.editLabelLambda(this)

/**
 * The profile tab: the header row above the body, and the two exit dialogs (confirm, then the
 * result) built from their parts below.
 */
@Composable
fun ProfileScreen(navigator: Navigator) {
    // The scope below is cancelled when ProfileScreen leaves composition, and that also cancels an
    // exit launched on it that has not finished.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first preferences value is emitted; ProfileScreenContent shows the generic
    // title in that case.
    val prefState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    // The confirm dialog, the result dialog, the account card, the exit button label and
    // finishExit all branch on this one value, so their texts and the path taken agree.
    val signedIn = !container.profile.isAnonymous
    // Starts empty, which accountNameOf treats as unknown, so the account card first renders
    // without the account suffix and gains it when the label loads.
    val accountName = remember { mutableStateOf("") }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    // Non-null exactly while the result dialog is shown: filled through endSession, cleared by
    // finishExit before it navigates.
    val exitOutcome = remember { mutableStateOf<ExitOutcome?>(null) }
    // Keyed on the container, so it runs on first composition and again only if the container
    // changes; the application context is cast to the application class, and a null label becomes
    // an empty string.
    LaunchedEffect(container) {
        accountName.value = (context.applicationContext as BririLiaApplication).accountLabel().orEmpty()
    }

    // The header row takes the top bar slot; the body only gets the states it reads or flips,
    // while both dialogs are drawn here.
    PsicoScreen(title = "Perfil", tabScreen = true, topBar = { ProfileHeader(navigator) }) {
        ProfileScreenContent(navigator, signedIn, prefState, accountName, showLogoutConfirm)
    }

    // Confirm dialog: an outside tap and Cancelar only hide it; only the confirm button starts the
    // exit.
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { hideExitDialog(showLogoutConfirm) },
            confirmButton = { ExitDialogConfirmButton(scope, context, signedIn, container, showLogoutConfirm, exitOutcome) },
            dismissButton = { ExitDialogDismissButton(showLogoutConfirm) },
            title = { ExitDialogTitle(signedIn) },
            text = { ExitDialogBody(signedIn) },
            containerColor = BririLiaColors.cardSolid,
        )
    }
    // Result dialog: both the Aceptar button and an outside dismissal run the same finish lambda,
    // so leaving the dialog always leads to the reset or restart.
    exitOutcome.value?.let { outcome ->
        val finish = { finishExit(signedIn, navigator, outcome, context, exitOutcome) }
        AlertDialog(
            onDismissRequest = finish,
            confirmButton = { ExitResultButton(finish) },
            title = { ExitResultTitle(signedIn) },
            text = { ExitResultMessage(outcome, signedIn) },
            containerColor = BririLiaColors.cardSolid,
        )
    }
}

// Profile screen content: professional access link, header with the avatar
// and the greeting, the account card, the list of navigation rows and the
// logout button.
@Composable
fun ProfileScreenContent(
    navigator: Navigator,
    isAuthenticated: Boolean,
    prefState: State<AppPreferences?>,
    accountName: MutableState<String>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    // Shown to every user, signed in or not.
    LinkText("Acceso profesional", onClick = { openStaffAccess(navigator) })

    Spacer(Modifier.height(10.dp))
    // Tarjeta de perfil: avatar + identidad.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 96 dp box holds the 90 dp circle at its top-left, leaving 6 dp spare to the right
        // and below.
        Box(Modifier.size(96.dp), contentAlignment = Alignment.TopStart) {
            // Order matters: the clip makes the lavender fill circular, and the 3 dp violet border
            // is drawn on the same circle shape on top of it.
            Box(
                modifier = Modifier
                    .size(90.dp)
                    .clip(BririLiaShapes.circle)
                    .background(BririLiaColors.lavender)
                    .border(3.dp, BririLiaColors.violet, BririLiaShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                // A null description leaves the icon out of accessibility; the texts beside it
                // name the profile.
                AssetImage(R.drawable.nav_profile, null, Modifier.size(width = 40.dp, height = 46.dp))
            }
        }
        Spacer(Modifier.width(16.dp))
        Column {
            // Null while preferences load, so the title shows the fallback until then. Example: a
            // displayName of only spaces is blank and also gives the fallback.
            val prefs = prefState.value
            // Falls back to a generic title when there is no name or it is blank.
            val name = prefs?.displayName?.takeIf { it.isNotBlank() } ?: "Tu perfil"
            Text(name, style = BririLiaTextStyles.title, color = BririLiaColors.pale)
            // Depends only on isAuthenticated, which is ProfileScreen's signedIn.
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
        // The card's own content scope is the receiver; the account name is read when it arrives.
        AccountCardContent(isAuthenticated, navigator, accountName)
    }

    Spacer(Modifier.height(14.dp))
    // Seven rows, each going to one fixed destination; most go through the private open helpers
    // below, while the accessibility row calls navigator.go directly.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        NavigationRow(R.drawable.badge_person, "Información personal", "Editar tus datos básicos.", onClick = { openEditProfile(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_bell, "Notificaciones", "Tus avisos y solicitudes.", onClick = { openNotifications(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_lock, "Privacidad y seguridad", "Permisos, datos y modo privado.", onClick = { openPrivacy(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_sliders, "Preferencias", "Voz, respuestas habladas y más.", onClick = { openPreferences(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_person, "Accesibilidad", "Movimiento, contraste y tamaño del texto.", onClick = { navigator.go(Accessibility) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_help, "Ayuda y soporte", "Conexión humana y mis solicitudes.", onClick = { openHumanConnection(navigator) }, iconSize = 40.dp)
        NavigationRow(R.drawable.badge_document, "Términos y políticas", "Conoce más sobre Psico Care.", onClick = { openLegal(navigator) }, iconSize = 40.dp)
    }

    Spacer(Modifier.height(14.dp))
    // Only raises the confirm flag; the label matches the exit kind that the dialogs and
    // finishExit also choose from the same flag.
    SecondaryButton(
        text = if (isAuthenticated) "Cerrar sesión" else "Volver a la presentación",
        onClick = { showLogoutConfirm.value = true },
        color = BririLiaColors.plum,
    )
}

/**
 * Private one-line helpers like this one map a click to navigator.go with a fixed destination.
 */
private fun openStaffAccess(navigator: Navigator) = navigator.go(StaffAccess)

/**
 * Body of the account card, drawn in the card's ColumnScope. The message is built from signedIn
 * and the label held in state, and anonymous users also get a button to the account access screen.
 * Example: signed in with label L gives "Sesión iniciada como L. …"; with an empty label it gives
 * "Sesión iniciada. …".
 */
@Composable
fun ColumnScope.AccountCardContent(signedIn: Boolean, navigator: Navigator, state: MutableState<String>) {
        Text(
            text = "Cuenta de Psico Care",
            color = BririLiaColors.pale,
            style = BririLiaTextStyles.cardTitle,
        )
        Spacer(Modifier.height(4.dp))
        // Reading state.value through accountNameOf subscribes this composable, so the message is
        // redrawn when ProfileScreen's effect fills in the label.
        Text(
            if (signedIn) "Sesión iniciada${accountNameOf(state)?.let { " como $it" } ?: ""}. " +
                "Tus conversaciones con NeuroIA se guardan en tu cuenta; tu diario y tu progreso, en este teléfono. " +
                "Todo queda separado de otras cuentas y del perfil sin cuenta."
            else "Usas Psico Care sin cuenta: tu perfil, tu diario y tu progreso se guardan solo en este teléfono. " +
                "Con una cuenta puedes volver a entrar desde otro teléfono y conversar con NeuroIA en línea.",
            color = BririLiaColors.lavender,
            style = BririLiaTextStyles.bodySmall,
        )
        if (!signedIn) {
            Spacer(Modifier.height(10.dp))
            // remember(navigator) keeps a stable click lambda, as in the header buttons.
            SecondaryButton(
                text = "Iniciar sesión o crear cuenta",
                onClick = remember(navigator) { { openAccountAccess(navigator) } },
                color = BririLiaColors.violet,
            )
        }
    }

private fun openAccountAccess(navigator: Navigator) = navigator.go(AccountAccess)

private fun openEditProfile(navigator: Navigator) = navigator.go(EditProfile)

private fun openNotifications(navigator: Navigator) = navigator.go(Notifications)

private fun openPrivacy(navigator: Navigator) = navigator.go(Privacy)

private fun openPreferences(navigator: Navigator) = navigator.go(Preferences)

private fun openHumanConnection(navigator: Navigator) = navigator.go(HumanConnection)

private fun openLegal(navigator: Navigator) = navigator.go(Legal)

private fun showExitDialog(state: MutableState<Boolean>) = setExitDialogVisible(state, true)

/**
 * Called by the confirm dialog's outside dismissal and Cancelar, and by the confirm button before
 * it launches the exit.
 */
private fun hideExitDialog(state: MutableState<Boolean>) = setExitDialogVisible(state, false)

/**
 * Writing the flag recomposes ProfileScreen, which then adds or removes the confirm AlertDialog.
 */
private fun setExitDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * A non-null outcome makes ProfileScreen show the result dialog; null removes it.
 */
private fun setExitOutcome(state: MutableState<ExitOutcome?>, outcome: ExitOutcome?) {
    state.value = outcome
}

/** The account's label, or null while it is unknown (blank). */
private fun accountNameOf(state: MutableState<String>): String? = state.value.takeIf { it.isNotBlank() }

/**
 * Title of the confirm dialog, worded from signedIn like the confirm label and finishExit.
 */
@Composable
fun ExitDialogTitle(signedIn: Boolean) {
        Text(if (signedIn) "¿Cerrar sesión?" else "¿Volver a la presentación?")
    }

/**
 * Body of the confirm dialog; the anonymous text points to the privacy page, where the delete-data
 * button is.
 */
@Composable
fun ExitDialogBody(signedIn: Boolean) {
        Text(
            if (signedIn)
                "Se cerrará tu sesión de cuenta y la app volverá al perfil de este teléfono. " +
                    "Los datos de la cuenta se conservan, pero no se mostrarán hasta que vuelvas a iniciar sesión. " +
                    "Si no hay conexión, el cierre solo se aplicará en este teléfono y te lo diremos."
            else
                "No hay una cuenta de la que cerrar sesión: tu perfil es solo de este teléfono. " +
                    "Volverás a la presentación inicial y se intentará cerrar la conexión anónima con el servidor " +
                    "(si no hay conexión, se cerrará solo en este teléfono y te lo diremos). " +
                    "Tus datos locales se conservan; para borrarlos usa Privacidad y seguridad.",
        )
    }

/**
 * Hides the confirm dialog first, then launches the session end on the screen's scope, so the
 * confirm dialog is gone before the result dialog can appear.
 */
@Composable
fun ExitDialogConfirmButton(scope: CoroutineScope, context: Context, signedIn: Boolean, container: AppContainer, state: MutableState<Boolean>, exitOutcome: MutableState<ExitOutcome?>) {
        // Keyed on scope, context, signedIn and container but not on the two MutableState objects;
        // ProfileScreen remembers those once without keys, so the captured ones stay the same.
        TextButton(onClick = remember(scope, context, signedIn, container) {
            {
                hideExitDialog(state)
                scope.launch { endSession(context, signedIn, container, exitOutcome) }
            }
        }) {
            ExitConfirmLabel(signedIn)
        }
    }

/**
 * Confirm label; the RowScope receiver matches TextButton's row content.
 */
@Composable
fun RowScope.ExitConfirmLabel(signedIn: Boolean) {
            Text(if (signedIn) "Cerrar sesión" else "Volver")
        }

/**
 * Cancel only lowers the flag; no session call is made.
 */
@Composable
fun ExitDialogDismissButton(state: MutableState<Boolean>) {
        TextButton(
            onClick = remember { { hideExitDialog(state) } },
            content = { Text("Cancelar") },
        )
    }

/**
 * Clears the outcome first so the result dialog disappears, then picks the path. Anonymous: the
 * back stack is reset to Landing. Signed in and outcome.leftAccountProfile true:
 * AppRestart.restart on the hosting activity, or restartApp if the context has none. Signed in
 * otherwise: restartApp directly.
 */
private fun finishExit(signedIn: Boolean, navigator: Navigator, outcome: ExitOutcome, context: Context, state: MutableState<ExitOutcome?>) {
    setExitOutcome(state, null)
    if (!signedIn) {
        navigator.reset(Landing)
    } else if (outcome.leftAccountProfile) {
        // Sin actividad anfitriona se relanza el paquete con restartApp.
        val activity = context.findActivity()
        // findActivity gives null when the context does not lead to an activity; restartApp below
        // covers that case.
        if (activity != null) {
            AppRestart.restart(activity, true)
        } else {
            restartApp(context)
        }
    } else {
        // Reached when a signed-in exit did not leave the account profile; the full restart is
        // used here too.
        restartApp(context)
    }
}

/**
 * Title of the result dialog, chosen by signedIn.
 */
@Composable
fun ExitResultTitle(signedIn: Boolean) {
        Text(if (signedIn) "Sesión cerrada" else "Listo")
    }

/**
 * The message comes from SignOutMessages for this outcome and exit kind.
 */
@Composable
fun ExitResultMessage(outcome: ExitOutcome, signedIn: Boolean) {
        Text(SignOutMessages.forOutcome(outcome, signedIn))
    }

/**
 * Single button of the result dialog; ProfileScreen passes it the same finish lambda it uses as
 * onDismissRequest.
 */
@Composable
fun ExitResultButton(onClick: () -> Unit) {
        TextButton(onClick = onClick, content = { Text("Aceptar") })
    }

/**
 * Launched by the confirm button on the screen's scope, so it is cancelled if the profile screen
 * leaves composition before it completes.
 */
private suspend fun endSession(
    context: Context,
    signedIn: Boolean,
    container: AppContainer,
    pendingOutcome: MutableState<ExitOutcome?>,
) {
    // Cierra la sesión y deja el resultado para el diálogo que lo muestra. A non-null outcome is
    // what finishExit later resets to null; runProfileExit sets it only after the exit returns.
    runProfileExit(context, signedIn, container, pendingOutcome)
}

/**
 * Builds the package's launch intent and starts it, then ends the process with status 0 whether or
 * not an intent was found. FLAG_ACTIVITY_NEW_TASK allows starting an activity from a non-activity
 * context, and FLAG_ACTIVITY_CLEAR_TASK removes the task's existing activities.
 */
private fun restartApp(context: Context) {
    // Respaldo: relanza el paquete y cierra el proceso actual con el comportamiento
    // "nueva tarea" para que aparezca una instancia fresca.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // getLaunchIntentForPackage returns null when the package has no launcher activity; then
    // nothing is started.
    if (intent != null) context.startActivity(intent)
    // Terminates the process, dropping all in-memory state; no code after this call runs.
    Runtime.getRuntime().exit(0)
}

/**
 * Name editor: a saveable name that starts null is seeded once from the stored profileName, edited
 * in a single-line field, and saved by the bottom button through EditProfileSaveName, which
 * receives the container, navigator and the state itself.
 */
@Composable
fun EditProfileScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val prefsState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    // rememberSaveable keeps the typed text across configuration changes and process recreation;
    // null means not seeded yet, so the seed below never overwrites a restored edit.
    val nameState = rememberSaveable { mutableStateOf<String?>(null) }

    // Initialize once with the current value once it loads.
    LaunchedEffect(prefsState.value) {
        // Both checks are needed: the first stops reseeding when preferences emit again, the
        // second waits for the first real value. Example: the user types "Mar" and preferences
        // re-emit; nameState is non-null, so "Mar" is kept.
        if (nameState.value == null && prefsState.value != null) {
            nameState.value = prefsState.value!!.profileName
        }
    }

    PsicoScreen(
        title = "Información personal",
        topBar = {
            PsicoTopBar(
                onBack = EditProfileBackNavigation(navigator),
                title = "Información personal",
            )
        },
        bottomBar = {
            PrimaryButton(
                "Guardar",
                onClick = {
                    scope.launch(block = EditProfileSaveName(container, navigator, nameState))
                },
            )
        },
    ) {
        Spacer(Modifier.height(8.dp))
        Text("Nombre o apodo", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
        Spacer(Modifier.height(8.dp))
        // The Box draws the field's shape, fill and 16 dp padding, since BasicTextField has no
        // decoration of its own.
        Box(
            Modifier.fillMaxWidth().clip(BririLiaShapes.field).background(BririLiaColors.cardFill).padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shows empty text until seeded; onValueChange keeps only the first 40 characters of
            // each change, so pasting 50 characters stores 40.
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

/**
 * Accessibility page: two switches write reduce-motion and high-contrast through the settings, and
 * three rows without controls report the text size or other options.
 */
@Composable
fun AccessibilityScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val pState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    fun prefs() = pState.value

    PsicoScreen(
        title = "Accesibilidad",
        topBar = {
            PsicoTopBar(
                onBack = navigator::back,
                title = "Accesibilidad",
            )
        },
        bottomBar = {
            PrimaryButton("Listo", onClick = { navigator.back() })
        },
    ) {
        Spacer(Modifier.height(8.dp))
        // Before preferences load the switch shows off; a tap still launches the setter with the
        // new value.
        SettingSwitch(
            "Movimiento reducido", "Reduce animaciones y transiciones.",
            prefs()?.reduceMotion ?: false,
            { v -> scope.launch { container.settings.setReduceMotion(v) } },
        )
        SettingSwitch(
            "Contraste mejorado", "Aumenta el contraste de textos y bordes.",
            prefs()?.highContrast ?: false,
            { v -> scope.launch { container.settings.setHighContrast(v) } },
        )
        // Shows the stored text scale, or "M" before preferences load; this row has no control of
        // its own.
        SettingsRow("Texto más grande", "${prefs()?.textScale ?: "M"} · Cambiar desde el selector")
        SettingsRow("Voz: guía lectora sobre textos evaluativos", "Próximamente")
        SettingsRow("Sonido breve", "Próximamente (siempre con Silenciar todo apagado)")
    }
}

/**
 * Card with a title, a subtitle and a trailing Switch. The switch is controlled: it shows checked
 * and only reports taps to onCheckedChange, so it moves once the caller's preferences change.
 */
@Composable
private fun SettingSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) = PsicoCard(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts the remaining width and lets them wrap, keeping the switch at
        // the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
            Text(subtitle, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
        }
        Spacer(Modifier.width(10.dp))
        // The title doubles as the switch's content description, so screen readers name the
        // toggle.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedTrackColor = BririLiaColors.violet,
                checkedThumbColor = BririLiaColors.pale
            ),
            modifier = Modifier.semantics { contentDescription = title }
        )
    }
}

/** A settings card that only informs: a title and its current value or note, with no control. */
@Composable
private fun SettingsRow(title: String, subtitle: String) = PsicoCard(modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
    Text(title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
    Text(subtitle, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
}

/**
 * Privacy page: the body comes from privacyScreenContent, plus the delete-data dialog, whose flag
 * lives here and is raised by the body's delete button.
 */
@Composable
fun PrivacyScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val prefs = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    val showConsentDialog = remember { mutableStateOf(false) }

    PsicoScreen(
        title = "Privacidad y seguridad",
        topBar = { privacyTopBarContent(navigator) }
    ) {
        privacyScreenContent(prefs, scope, container, showConsentDialog)
    }

    // The title slot takes a stored lambda from ComposableSingletonsProfileScreens; the other
    // slots use the helpers below.
    if (showConsentDialog.value) {
        AlertDialog(
            onDismissRequest = { dismissDeleteDataDialog(showConsentDialog) },
            confirmButton = {
                DeleteDataConfirmButton(scope, container, navigator, showConsentDialog)
            },
            dismissButton = { DeleteDataDismissButton(showConsentDialog) },
            title = ComposableSingletonsProfileScreens.deleteDataTitleLambda,
            text = { DeleteDataDialogText(container) },
            containerColor = BririLiaColors.cardSolid
        )
    }
}

/**
 * Maps a consent state to the label used in the switch subtitles. Example: GRANTED gives
 * "Aceptado", and null before any choice gives "Sin decidir".
 */
private fun consentText(state: ConsentState?) = when (state) {
    ConsentState.GRANTED -> "Aceptado"
    ConsentState.DECLINED -> "Rechazado"
    // Any other state, or none at all, counts as undecided.
    else -> "Sin decidir"
}

private fun setNameContentDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Nombre o apodo"
}

/**
 * Top bar whose back arrow calls navigator.back.
 */
@Composable
private fun privacyTopBarContent(navigator: Navigator) {
    PsicoTopBar(title = "Privacidad y seguridad", onBack = navigator::back)
}

/**
 * Body of the privacy page: returns before drawing anything while preferences are null, then shows
 * the consent switches, the storage card, the delete button and MemoryControls.
 */
@Composable
private fun ColumnScope.privacyScreenContent(
    preferences: State<AppPreferences?>,
    scope: CoroutineScope,
    container: AppContainer,
    confirmErase: MutableState<Boolean>,
) {
    val prefs = privacyPreferences(preferences) ?: return

    Text(
        "Cada permiso es independiente. Puedes retirarlo cuando quieras; " +
            "Android también puede revocarlo desde Ajustes.",
        style = BririLiaTextStyles.bodySmall,
        color = BririLiaColors.lavender,
    )
    Spacer(Modifier.height(12.dp))

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Checked only for GRANTED, so both DECLINED and undecided show off; a tap launches
        // PresenceConsentUpdate with the new value.
        SettingSwitch(
            title = "Cámara (presencia en el chat)",
            subtitle = "Solo detecta en el teléfono si hay alguien frente a la cámara " +
                "mientras conversas; sin fotos, video ni reconocimiento. Se activa desde " +
                "el chat y muestra un indicador. Estado: ${consentText(prefs.presenceConsent)}.",
            checked = prefs.presenceConsent == ConsentState.GRANTED,
            onCheckedChange = { checked ->
                scope.launch(block = PresenceConsentUpdate(container, checked))
            },
        )
        // Análisis visual: el servidor recibe fotos y las describe. Sólo se ofrece a
        // cuentas con sesión y se habilita cuando la presencia ya está permitida (o si
        // ya está activo, para poder retirarlo).
        if (!container.profile.isAnonymous) {
            // Example: presence DECLINED with visual analysis GRANTED leaves the switch enabled so
            // it can be turned off; neither granted disables it.
            SettingSwitch(
                title = "Análisis visual (envía fotos)",
                subtitle = "Con la cámara activa en el chat, envía de vez en cuando una foto " +
                    "pequeña para que el servidor describa lo que muestras (objetos, lugar y " +
                    "acciones o posturas visibles). No deduce emociones ni salud; no se guardan " +
                    "fotos ni se reconocen personas. Requiere el permiso de cámara de arriba. " +
                    "Estado: ${consentText(prefs.visualAnalysisConsent)}.",
                checked = prefs.visualAnalysisConsent == ConsentState.GRANTED,
                onCheckedChange = { checked ->
                    scope.launch(block = VisualAnalysisConsentUpdate(container, checked))
                },
                enabled = prefs.presenceConsent == ConsentState.GRANTED ||
                    prefs.visualAnalysisConsent == ConsentState.GRANTED,
            )
        }
        // Writes through updateMicrophoneConsent in a launched coroutine.
        SettingSwitch(
            title = "Micrófono (dictado)",
            subtitle = "Voz a texto para tus mensajes; Psico Care no guarda audio. " +
                "Estado: ${consentText(prefs.microphoneConsent)}.",
            checked = prefs.microphoneConsent == ConsentState.GRANTED,
            onCheckedChange = { checked ->
                scope.launch { updateMicrophoneConsent(container, checked) }
            },
        )
        // Unlike the consent switches, private mode is a plain boolean; the same value is passed
        // to MemoryControls at the bottom.
        SettingSwitch(
            title = "Sesión privada",
            subtitle = "No guardar las conversaciones con NeuroIA, ni en este " +
                "teléfono ni en tu cuenta. Tampoco utiliza ni crea recuerdos.",
            checked = prefs.privateMode,
            onCheckedChange = { checked ->
                scope.launch { updatePrivateMode(container, checked) }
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
        // Each string becomes one bullet line; two lines depend on whether conversations are kept
        // in the account, and one is built by PrivacyCopy from the effective API address.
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
    // Only opens the confirm dialog held by PrivacyScreen; nothing is deleted until it is
    // confirmed.
    SecondaryButton(
        text = "Borrar mis datos de este teléfono",
        onClick = { confirmErase.value = true },
        color = BririLiaColors.plum,
    )

    Spacer(Modifier.height(16.dp))
    // MemoryControls gets the private-mode flag.
    MemoryControls(prefs.privateMode)
}

/**
 * A plain read of the state's value; reading it inside a composable subscribes the caller to later
 * changes.
 */
private fun privacyPreferences(state: State<AppPreferences?>): AppPreferences? = state.value

/**
 * Used by the dismiss, Cancelar and Eliminar paths to close the dialog.
 */
private fun setPrivacyDialogOpen(showDialog: MutableState<Boolean>, open: Boolean) {
    showDialog.value = open
}

private fun dismissDeleteDataDialog(showDialog: MutableState<Boolean>) {
    setPrivacyDialogOpen(showDialog, false)
}

/**
 * Adds the sentence about account-kept conversations only when the container keeps conversations
 * in the account.
 */
@Composable
private fun DeleteDataDialogText(container: AppContainer) {
    Text(
        "Se eliminar\u00e1n tu diario, conversaciones, progreso, retos y preferencias de este tel\u00e9fono. No se puede deshacer." +
            (if (container.conversations.keepsInAccount)
                " Las conversaciones guardadas en tu cuenta siguen all\u00ed; puedes eliminarlas desde \u00abTus conversaciones\u00bb."
            else "")
    )
}

/**
 * Eliminar closes the dialog, then launches deleteAllPersonalDataAndLeave on the privacy screen's
 * scope.
 */
@Composable
private fun DeleteDataConfirmButton(
    scope: CoroutineScope,
    container: AppContainer,
    navigator: Navigator,
    showDialog: MutableState<Boolean>,
) {
    TextButton(onClick = {
        setPrivacyDialogOpen(showDialog, false)
        // Ends the session and wipes the local data off the main thread, then leaves the screen.
        // Navigation runs only after the wipe returns, so the start screen never sees data being
        // deleted.
        scope.launch { deleteAllPersonalDataAndLeave(container, navigator) }
    }) {
        Text("Eliminar")
    }
}

/**
 * Cancel only closes the dialog.
 */
@Composable
private fun DeleteDataDismissButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { setPrivacyDialogOpen(showDialog, false) }) {
        Text("Cancelar")
    }
}

/**
 * Preferences page: the API address field starts null and is seeded once from apiBaseUrlOverride;
 * everything else is drawn by PreferencesContent.
 */
@Composable
fun PreferencesScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val prefsState = container.settings.preferences.collectAsStateWithLifecycle(initialValue = null)
    // Saveable, so the typed address survives configuration changes; null means not seeded yet.
    val apiOverride = rememberSaveable { createApiOverrideState() }
    // Seeds the editable override from the stored preferences once they are loaded
    LaunchedEffect(currentPreferences(prefsState)) {
        // Same seeding rule as the name editor. If the stored override is itself null the field
        // stays null, and a later emission can still seed it.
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

private fun createApiOverrideState(): MutableState<String?> = mutableStateOf(null)
private fun readApiOverride(state: MutableState<String?>): String? = state.value

@Composable
private fun preferencesTopBar(navigator: Navigator) {
    PsicoTopBar(title = "Preferencias", onBack = navigator::back)
}

/**
 * The preferences themselves: spoken replies, hands-free, auto-send, demo mode, the voice, the API
 * address and the version card. Each switch writes through its settings call.
 */
@Composable
private fun ColumnScope.PreferencesContent(
    scope: CoroutineScope,
    container: AppContainer,
    apiOverride: MutableState<String?>,
    prefsState: State<AppPreferences?>,
) {
        // Nothing is shown until the stored preferences have loaded.
        val prefs = currentPreferences(prefsState) ?: return
        // Four switches and the voice settings, 10 dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Turning spoken replies off writes hands-free off first and then spoken off, in that
            // order within one coroutine; turning it on writes only spoken on. Each Update call
            // yields a block that is invoked with this coroutine's scope.
            SettingSwitch("Respuestas habladas", "NeuroIA lee sus respuestas en voz alta con la voz de tu teléfono.", prefs.spokenResponses, { scope.launch { if (!it) HandsFreeUpdate(container, false)(this); SpokenResponsesUpdate(container, it)(this) } })
            // The switch shows and writes prefs.handsFree. It is disabled
            // while spoken responses are off, matching the rule enforced on the switch above.
            SettingSwitch("Conversación manos libres", "Después de que NeuroIA hable, el micrófono se vuelve a abrir. Requiere respuestas habladas y permiso de micrófono.", prefs.handsFree, { scope.launch(block = HandsFreeUpdate(container, it)) }, prefs.spokenResponses)
            // Plain toggle of autoSendDictation.
            SettingSwitch("Enviar al terminar de dictar", "Lo que dictas se envía a NeuroIA en cuanto terminas de hablar, sin revisarlo antes. Desactivado, el texto queda en el cuadro para que lo corrijas y lo envíes tú.", prefs.autoSendDictation, { scope.launch(block = AutoSendDictationUpdate(container, it)) })
            // Plain toggle of demoMode.
            SettingSwitch("Modo demostración", "Si el servidor no responde, verás respuestas de ejemplo marcadas, sin conexión con NeuroIA.", prefs.demoMode, { scope.launch(block = DemoModeUpdate(container, it)) })
            // VoiceSettings gets the loaded preferences and the settings object to write through.
            VoiceSettings(prefs, container.settings)
        }
        Spacer(Modifier.height(16.dp))
        // The address is stored as typed; the client normalises it and an empty or unusable one
        // keeps the address the app names, which the line below shows.
        PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Text("Servidor de NeuroIA", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
            // Computed from the stored override, not from the field, so it changes only after the
            // address is saved.
            Text("En uso: ${BririLiaApiClient.effectiveBaseUrl(prefs.apiBaseUrlOverride)}", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall)
            // Bound to the local state; edits are stored only by the button below.
            OutlinedTextField(
                value = readApiOverride(apiOverride).orEmpty(),
                onValueChange = { setApiOverride(apiOverride, it) },
                label = { Text("Dirección de la API") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Passes the state itself, so the save reads the text as it is when the coroutine
            // runs.
            SecondaryButton("Guardar dirección", onClick = { scope.launch(block = ApiBaseUrlOverrideSave(container, apiOverride)) })
        }
        Spacer(Modifier.height(16.dp))
        // Static information card with no state.
        PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) { Text("Psico Care", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle); Text("Versión 1.3.5", color = BririLiaColors.lavender, style = BririLiaTextStyles.label); Text("Contacto: ayuda@correo.example", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall) }
}

/**
 * The same plain read as privacyPreferences.
 */
private fun currentPreferences(state: State<AppPreferences?>): AppPreferences? = state.value

private fun setApiOverride(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Terms page: a top bar with back, and the LegalHub body.
 */
@Composable
fun LegalScreen(navigator: Navigator) {
    PsicoScreen("Términos y políticas", topBar = { PsicoTopBar(onBack = navigator::back, title = "Términos y políticas") }) { LegalHub() }
}

/** The terms body; its text stands in the composable singletons. */
@Composable
private fun ColumnScope.LegalHub() = ComposableSingletonsProfileScreens.legalHubLambda(this)
