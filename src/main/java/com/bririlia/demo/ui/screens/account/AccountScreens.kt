/*
 * Draws the account flow. It gets an AccountAccessViewModel built from the application's
 * accountAuth, observes its state, and renders one of six layouts chosen by state.step. Buttons
 * call view model methods. One-off events from vm.events go to AccountEventCollector together with
 * the navigator. The email, password and repeated password live in this composable rather than in
 * the view model, and are handed over only when a button is pressed. VerifyEmail draws the
 * verification step, AccountField draws the styled inputs, and AccountFacts adds a card under the
 * form.
 */
package com.bririlia.demo.ui.screens.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.account.PasswordRules
import com.bririlia.demo.ui.components.LinkText
import com.bririlia.demo.ui.components.LoadingState
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.navigation.Navigator

/* ============================================================
 *  CUENTA
 *  Inicio de sesión con correo o Google, registro y confirmación
 *  de la cuenta con el servidor.
 * ============================================================ */

@Composable
fun AccountAccessScreen(navigator: Navigator) {
    // The composition's context serves three purposes: it reaches the application for the factory,
    // it is passed to vm.google, and it builds each AccountEventCollector.
    val context = LocalContext.current
    // This cast assumes the manifest's application class is BririLiaApplication. Any other class
    // throws ClassCastException here.
    val app = context.applicationContext as BririLiaApplication
    // viewModel returns the instance already held by this screen's ViewModelStoreOwner when there
    // is one. The initializer runs only when none exists, so app.accountAuth and app are read once
    // per owner, not on every recomposition or configuration change.
    val vm: AccountAccessViewModel = viewModel(
        factory = viewModelFactory { initializer {
            AccountAccessViewModel(
                app.accountAuth,
                app,
            )
        } },
    )
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and picks
    // up the latest state when the screen becomes visible again. Every new value recomposes the
    // when below.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so collection starts once and restarts only if a different view model instance
    // appears. It is cancelled when the screen leaves composition. A fresh AccountEventCollector
    // is built for each event from the current context and navigator.
    LaunchedEffect(vm) {
        vm.events.collect { event -> AccountEventCollector(context, navigator).emit(event) }
    }

    // Only the email uses rememberSaveable, so it survives configuration changes and process
    // recreation. Both passwords and showPassword use remember, so after recreation they start
    // over as empty and hidden, and they are never written to saved instance state.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }

    PsicoScreen(
        title = "Tu cuenta",
        topBar = { PsicoTopBar(title = "Tu cuenta", onBack = navigator::back) },
    ) {
        Spacer(Modifier.height(8.dp))
        // Exactly one branch renders for each value of state.step, and each branch reads only the
        // state fields it needs.
        when (state.step) {
            AccountStep.REGISTERING -> LoadingState("Confirmando tu cuenta con el servidor de Psico Care…")

            AccountStep.RESUME -> {
                Text("Continúa con tu cuenta", style = BririLiaTextStyles.title, color = BririLiaColors.pale)
                Spacer(Modifier.height(8.dp))
                // When resumeEmail is null, the " como …" part is dropped and the text reads "Ya
                // iniciaste sesión en este teléfono. Falta…". With an email x it reads "…teléfono
                // como x. Falta…".
                Text(
                    "Ya iniciaste sesión en este teléfono" +
                        (state.resumeEmail?.let { " como $it" } ?: "") +
                        ". Falta confirmarlo con el servidor de Psico Care.",
                    style = BririLiaTextStyles.body, color = BririLiaColors.lavender,
                )
                state.error?.let { Spacer(Modifier.height(10.dp)); ErrorNotice(it) }
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Continuar", onClick = vm::resume, loading = state.busy)
                Spacer(Modifier.height(8.dp))
                // No busy flag is passed to this link, so it stays clickable while resume is in
                // progress. The same holds for the link in CONFIRM_FAILED.
                LinkText("Usar otra cuenta", onClick = vm::useAnotherAccount)
            }

            AccountStep.CONFIRM_FAILED -> {
                Text("No pudimos confirmar tu cuenta", style = BririLiaTextStyles.title, color = BririLiaColors.pale)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Iniciaste sesión, pero el servidor de Psico Care no pudo confirmarlo. " +
                        "Hasta que lo confirme, la app sigue como estaba.",
                    style = BririLiaTextStyles.body, color = BririLiaColors.lavender,
                )
                state.error?.let { Spacer(Modifier.height(10.dp)); ErrorNotice(it) }
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Reintentar", onClick = vm::retryConfirmation, loading = state.busy)
                Spacer(Modifier.height(8.dp))
                LinkText("Usar otra cuenta", onClick = vm::useAnotherAccount)
            }

            AccountStep.DONE -> {
                PsicoCard(Modifier.fillMaxWidth(), padding = 18.dp) {
                    // The title and body come from state, so the view model decides the wording
                    // shown after success.
                    Text(state.doneTitle, style = BririLiaTextStyles.section, color = BririLiaColors.pale)
                    Spacer(Modifier.height(6.dp))
                    Text(state.doneBody, style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
                }
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Continuar", onClick = vm::continueToApp, loading = state.busy)
            }

            AccountStep.VERIFY -> VerifyEmail(
                state = state,
                onConfirmed = vm::confirmVerified,
                onResend = vm::resendVerification,
                onOther = vm::useAnotherAccount,
            )

            AccountStep.FORM -> {
                Text(
                    if (state.creating) "Crea tu cuenta" else "Inicia sesión",
                    style = BririLiaTextStyles.title, color = BririLiaColors.pale,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Con una cuenta puedes volver a entrar desde otro teléfono y usar NeuroIA en línea.",
                    style = BririLiaTextStyles.body, color = BririLiaColors.lavender,
                )
                Spacer(Modifier.height(16.dp))
                // This button is disabled while state.busy is true, so a second Google flow cannot
                // be started from here. The email submit button only receives busy as loading.
                SecondaryButton(
                    "Continuar con Google",
                    onClick = { vm.google(context) },
                    enabled = !state.busy,
                    color = BririLiaColors.lavender,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "o con tu correo", style = BririLiaTextStyles.bodySmall,
                    color = BririLiaColors.lavender,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                Spacer(Modifier.height(10.dp))
                // Input beyond the limit is truncated, not rejected: pasting 300 characters keeps
                // the first 254.
                AccountField(
                    value = email,
                    onValueChange = { email = it.take(254) },
                    placeholder = "Correo electrónico",
                    keyboardType = KeyboardType.Email,
                    autofill = ContentType.EmailAddress,
                )
                Spacer(Modifier.height(10.dp))
                // Truncated to PasswordRules.MAX_LENGTH like the repeat field. In create mode the
                // field asks autofill for a new password and uses Next, leading on to the repeat
                // field. In sign-in mode it is the last field, so it uses Done.
                AccountField(
                    value = password,
                    onValueChange = { password = it.take(PasswordRules.MAX_LENGTH) },
                    placeholder = "Contraseña",
                    keyboardType = KeyboardType.Password,
                    secret = !showPassword,
                    autofill = if (state.creating) ContentType.NewPassword else ContentType.Password,
                    imeAction = if (state.creating) ImeAction.Next else ImeAction.Done,
                )
                // The repeat field and the rule hint exist only in create mode. The repeat field
                // keeps AccountField's default Next action.
                if (state.creating) {
                    Spacer(Modifier.height(10.dp))
                    AccountField(
                        value = repeat,
                        onValueChange = { repeat = it.take(PasswordRules.MAX_LENGTH) },
                        placeholder = "Repite la contraseña",
                        keyboardType = KeyboardType.Password,
                        secret = !showPassword,
                        autofill = ContentType.NewPassword,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Al menos 8 caracteres, con letras y números.",
                        style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender,
                    )
                }
                // One toggle unmasks both password fields, because both compute secret from
                // showPassword.
                LinkText(
                    text = if (showPassword) "Ocultar contraseña" else "Mostrar contraseña",
                    onClick = { showPassword = !showPassword },
                )
                // In the form, error and info can appear together, with the error shown first.
                state.error?.let { Spacer(Modifier.height(8.dp)); ErrorNotice(it) }
                state.info?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
                }
                Spacer(Modifier.height(14.dp))
                // All three fields are always passed, including repeat in sign-in mode. The mode
                // link below clears repeat on every switch.
                PrimaryButton(
                    if (state.creating) "Crear cuenta" else "Iniciar sesión",
                    onClick = { vm.submit(email, password, repeat) },
                    loading = state.busy,
                )
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    LinkText(
                        if (state.creating) "Ya tengo cuenta" else "Crear una cuenta",
                        onClick = { repeat = ""; vm.setCreating(!state.creating) },
                    )
                    if (!state.creating) {
                        // The reset uses whatever is in the email field at the moment of the
                        // click, which may be empty or only partly typed.
                        LinkText("¿Olvidaste tu contraseña?", onClick = { vm.resetPassword(email) })
                    }
                }
                Spacer(Modifier.height(16.dp))
                AccountFacts()
            }
        }
    }
}

/** Paso de confirmación por correo. */
@Composable
private fun VerifyEmail(
    state: AccountUiState,
    onConfirmed: () -> Unit,
    onResend: () -> Unit,
    onOther: () -> Unit,
) {
    // Holds no state of its own. Everything shown comes from state, and each button calls back to
    // the caller, which wires them to confirmVerified, resendVerification and useAnotherAccount.
    Text("Confirma tu correo", style = BririLiaTextStyles.title, color = BririLiaColors.pale)
    Spacer(Modifier.height(8.dp))
    // A null verificationEmail leaves a gap rather than dropping the phrase: "enviamos a
    // (revisa…" with two spaces.
    Text(
        "Abre el enlace que enviamos a ${state.verificationEmail ?: ""} (revisa también " +
            "la carpeta de spam) y vuelve aquí. Tu cuenta se registra en Psico Care cuando el " +
            "correo está confirmado.",
        style = BririLiaTextStyles.body, color = BririLiaColors.lavender,
    )
    state.info?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
    }
    state.error?.let { Spacer(Modifier.height(8.dp)); ErrorNotice(it) }
    Spacer(Modifier.height(16.dp))
    // Only the resend button is disabled while busy. The confirm button receives busy as loading,
    // and the "Usar otra cuenta" link has no busy check here.
    PrimaryButton("Ya confirmé mi correo", onClick = onConfirmed, loading = state.busy)
    Spacer(Modifier.height(10.dp))
    SecondaryButton(
        "Enviar el enlace otra vez", onClick = onResend, enabled = !state.busy,
        color = BririLiaColors.lavender,
    )
    Spacer(Modifier.height(4.dp))
    LinkText("Usar otra cuenta", onClick = onOther)
}

/**
 * Wraps a full-width card with 14.dp padding. Its content is whatIsSavedLambda from
 * ComposableSingletonsAccountScreens, not a block written in this function.
 */
@Composable
private fun AccountFacts() {
    PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp, content = ComposableSingletonsAccountScreens.whatIsSavedLambda)
}

/**
 * Draws a text input inside a clipped, filled box. The placeholder is a separate Text in the same
 * Box, drawn only while value is empty, so it vanishes on the first character instead of acting as
 * a floating label. Callers own the value and any length limit through onValueChange.
 */
@Composable
private fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    autofill: ContentType,
    secret: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
) {
    Box(
        Modifier.fillMaxWidth()
            .clip(BririLiaShapes.field)
            .background(BririLiaColors.cardFill)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        if (value.isEmpty()) {
            Text(placeholder, style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
        }
        // singleLine keeps Enter from inserting line breaks. Autocorrect is off for every field.
        // When secret is true, PasswordVisualTransformation masks only the display, and value
        // still holds the real text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
            cursorBrush = SolidColor(BririLiaColors.violet),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType, imeAction = imeAction),
            modifier = Modifier.fillMaxWidth().semantics {
                contentType = autofill
                contentDescription = placeholder
            },
        )
    }
}
