package com.bririlia.demo.ui.screens.profile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.AppContainer
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.account.ExitOutcome
import com.bririlia.demo.data.account.SignOutMessages
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.navigation.AccountAccess
import com.bririlia.demo.ui.navigation.AppRestart
import com.bririlia.demo.ui.navigation.EditProfile
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.Landing
import com.bririlia.demo.ui.navigation.Legal
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.Notifications
import com.bririlia.demo.ui.navigation.Preferences
import com.bririlia.demo.ui.navigation.Privacy
import com.bririlia.demo.ui.navigation.StaffAccess
import com.bririlia.demo.ui.navigation.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openStaffAccess(navigator: Navigator) = navigator.go(StaffAccess)

@Composable
fun ColumnScope.AccountCardContent(signedIn: Boolean, navigator: Navigator, state: MutableState<String>) {
        Text(
            text = "Cuenta de Psico Care",
            color = BririLiaColors.pale,
            style = BririLiaTextStyles.cardTitle,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            if (signedIn) "Sesión iniciada${accountNameOf(state)?.let { " como $it" } ?: ""}. " +
                "Tus conversaciones con NeuroIA se guardan en tu cuenta; tu diario y tu progreso, en este teléfono. " +
                "Todo queda separado de otras cuentas y del perfil sin cuenta."
            else "Usas Psico Care sin cuenta: tu perfil, tu diario y tu progreso se guardan solo en este teléfono. " +
                "Con una cuenta puedes volver a entrar desde otro teléfono y conversar con NeuroIA en línea.",
            color = BririLiaColors.lavender,
            style = BririLiaTextStyles.bodySmall,
        )
        // The sign-in button appears only for the local, account-less profile.
        if (!signedIn) {
            Spacer(Modifier.height(10.dp))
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

private fun hideExitDialog(state: MutableState<Boolean>) = setExitDialogVisible(state, false)

@Composable
fun ExitDialogTitle(signedIn: Boolean) {
        Text(if (signedIn) "¿Cerrar sesión?" else "¿Volver a la presentación?")
    }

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

@Composable
fun ExitDialogConfirmButton(scope: CoroutineScope, context: Context, signedIn: Boolean, container: AppContainer, state: MutableState<Boolean>, state1: MutableState<ExitOutcome?>) {
        TextButton(onClick = remember(scope, context, signedIn, container) {
            {
                // The confirm dialog closes at once, before the sign-out coroutine starts, and
                // does not wait for it.
                hideExitDialog(state)
                // The work runs in the caller's scope. If that scope is cancelled, the outcome is
                // never published.
                scope.launch { endSession(context, signedIn, container, state1) }
            }
        }) {
            ExitConfirmLabel(signedIn)
        }
    }

@Composable
fun RowScope.ExitConfirmLabel(signedIn: Boolean) {
            Text(if (signedIn) "Cerrar sesión" else "Volver")
        }

@Composable
fun ExitDialogDismissButton(state: MutableState<Boolean>) {
        TextButton(
            onClick = remember { { hideExitDialog(state) } },
            content = { Text("Cancelar") },
        )
    }

private fun finishExit(signedIn: Boolean, navigator: Navigator, outcome: ExitOutcome, context: Context, state: MutableState<ExitOutcome?>) {
    // The outcome is cleared before navigating or restarting, so the result dialog is gone before
    // the screen changes underneath it.
    setExitOutcome(state, null)
    // Anonymous users only return to Landing in the same process. Only signed-in exits restart the
    // app.
    if (!signedIn) {
        navigator.reset(Landing)
    } else if (outcome.leftAccountProfile) {
        // Sin actividad anfitriona se relanza el paquete con restartApp.
        val activity = context.findActivity()
        // findActivity may return null when the context is not backed by an activity. That case
        // falls through to the package relaunch.
        if (activity != null) {
            AppRestart.restart(activity, true)
        } else {
            restartApp(context)
        }
    } else {
        // Signed in but still in the account profile: the whole process is restarted rather than
        // only the activity.
        restartApp(context)
    }
}

@Composable
fun ExitResultTitle(signedIn: Boolean) {
        Text(if (signedIn) "Sesión cerrada" else "Listo")
    }

@Composable
fun ExitResultMessage(outcome: ExitOutcome, signedIn: Boolean) {
        Text(SignOutMessages.forOutcome(outcome, signedIn))
    }

@Composable
fun ExitResultButton(onClick: () -> Unit) {
        TextButton(onClick = onClick, content = { Text("Aceptar") })
    }

private suspend fun endSession(
    context: Context,
    signedIn: Boolean,
    container: AppContainer,
    pendingOutcome: MutableState<ExitOutcome?>,
) {
    // Cierra la sesión y deja el resultado para el diálogo que lo muestra.
    val outcome = container.signOut(context, signedIn)
    // A non-null outcome is what finishExit later resets to null. It is set only after signOut
    // returns.
    setExitOutcome(pendingOutcome, outcome)
}

/**
 * Last-resort restart, used when no host activity is found or when the outcome did not leave the
 * account profile.
 */
private fun restartApp(context: Context) {
    // Respaldo: relanza el paquete y cierra el proceso actual con el comportamiento
    // "nueva tarea" para que aparezca una instancia fresca.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    if (intent != null) context.startActivity(intent)
    // The process always exits here, even when no launch intent was found; in that case the app
    // closes without being relaunched.
    Runtime.getRuntime().exit(0)
}
