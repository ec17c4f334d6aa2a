package com.bririlia.demo.ui.screens.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ContactMethod
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.ui.components.BackgroundStyle
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.NavigationRow
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.Pill
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.EmptyState
import com.bririlia.demo.ui.components.LoadingState
import com.bririlia.demo.ui.components.SupportResourcesCard
import com.bririlia.demo.ui.navigation.Legal
import com.bririlia.demo.ui.navigation.MyRequests
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.SafetyHandoff
import com.bririlia.demo.ui.navigation.SupportForm
import com.bririlia.demo.ui.navigation.SupportSent
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.screens.journal.journalDate

/**
 * Entry screen for asking for human support. Each topic row and the urgent card push SupportForm
 * with that topic's wire string, which SupportFormScreen maps back to a SupportTopic. The last row
 * opens MyRequests directly. The back arrow pops the navigator, and the profile button switches to
 * the profile tab.
 */
@Composable
fun HumanConnectionScreen(navigator: Navigator) {
    PsicoScreen(
        title = "Conexión humana",
        background = BackgroundStyle.TopGlow,
        topBar = {
            PsicoTopBar(
                onBack = { navigator.back() },
                trailing = { ProfileButton { navigator.tab(MainTab.PROFILE) } },
            )
        },
    ) {
        // The text column takes weight 1f, so it fills whatever width the fixed 80 dp mascot image
        // leaves on the right.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("CONEXIÓN HUMANA", color = BririLiaColors.violetText, style = BririLiaTextStyles.overline)
                Spacer(Modifier.height(6.dp))
                Text("Aquí también hay personas para ti.", color = BririLiaColors.pale, style = BririLiaTextStyles.title)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Cuando lo necesites, puedes pedir que una persona del equipo de apoyo se ponga en contacto contigo.",
                    color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall,
                )
            }
            AssetImage(R.drawable.mascot_ring_waving, null, Modifier.width(80.dp).aspectRatio(0.6122449f))
        }
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The route carries SupportTopic.X.wire, a plain string, instead of the enum. A string
            // that matched no entry would land on the orientation form through the fallback in
            // SupportFormScreen.
            NavigationRow(R.drawable.badge_person, SupportTopic.PROFESSIONAL.title, "Pide hablar con una persona con experiencia en acompañamiento juvenil.", {
                navigator.go(SupportForm(SupportTopic.PROFESSIONAL.wire))
            })
            NavigationRow(R.drawable.badge_calendar, SupportTopic.APPOINTMENT.title, "Indica cómo prefieres que te contacten para coordinar.", {
                navigator.go(SupportForm(SupportTopic.APPOINTMENT.wire))
            })
            NavigationRow(R.drawable.badge_chat, SupportTopic.ORIENTATION.title, "Resuelve tus dudas antes de dar el siguiente paso.", {
                navigator.go(SupportForm(SupportTopic.ORIENTATION.wire))
            })
            NavigationRow(R.drawable.badge_help, "Mis solicitudes", "Revisa el estado de lo que ya enviaste.", {
                navigator.go(MyRequests)
            })
        }
        Spacer(Modifier.height(14.dp))
        // The whole card is the tap target. Urgent support goes through the same form as the other
        // topics, only with the URGENT_SUPPORT wire value.
        PsicoCard(Modifier.fillMaxWidth(), padding = 16.dp, onClick = { navigator.go(SupportForm(SupportTopic.URGENT_SUPPORT.wire)) }) {
            Text(SupportTopic.URGENT_SUPPORT.title, color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
            Spacer(Modifier.height(4.dp))
            Text("Si estás en peligro ahora, llama a emergencias o pide a alguien de confianza que te acompañe.", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall)
        }
    }
}

/**
 * Formulario de solicitud: preferencia de contacto, dato de contacto, mensaje
 * y consentimiento explícito.
 */
@Composable
fun SupportFormScreen(topic: String, navigator: Navigator) {
    // Any topic string with no matching wire value, including an empty one, falls back to
    // ORIENTATION. The form therefore always has a topic for its title and for the ViewModel.
    val selectedTopic = SupportTopic.entries.find { it.wire == topic } ?: SupportTopic.ORIENTATION
    val container = LocalAppContainer.current
    // The key embeds the raw topic string, so each topic gets its own ViewModel in the current
    // store, and reopening the same topic reuses its entered fields. The factory lambda runs only
    // when no ViewModel exists yet for that key, so selectedTopic and the handle are captured
    // once.
    val viewModel: SupportFormViewModel = viewModel(key = "support-$topic") {
        SupportFormViewModel(selectedTopic, container.support, createSavedStateHandle())
    }
    // Each field is its own flow in the ViewModel. The inputs below write straight into those
    // flows, and the UI redraws from these collected values after each edit.
    val method by viewModel.method.collectAsStateWithLifecycle()
    val contact by viewModel.contact.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val consent by viewModel.consent.collectAsStateWithLifecycle()
    val submit by viewModel.submit.collectAsStateWithLifecycle()
    val sent by viewModel.sent.collectAsStateWithLifecycle()

    // Tras el envío se publican los recursos de apoyo para la pantalla de éxito.
    LaunchedEffect(sent) {
        // Copying into a local val allows the smart cast to non-null, which a delegated property
        // cannot get.
        val id = sent
        // Once sent is reset to null, the effect restarts with null and skips this branch.
        if (id != null) {
            // The resources are published before navigating, so SupportSentScreen finds them
            // already set the first time it collects.
            SafetyHandoff.resources.value = viewModel.safetyResources.value
            navigator.go(SupportSent(id))
            // Consumed, so coming back to the form with system back does not open SupportSent again.
            viewModel.sent.value = null
        }
    }

    // valueOf throws IllegalArgumentException for a string that names no ContactMethod constant.
    // The taps below write option.name, which always names one.
    val contactMethod = ContactMethod.valueOf(method)
    // Only IN_APP hides the contact field. Every other method, for example EMAIL, shows the field
    // with a matching hint and keyboard.
    val needsContact = contactMethod != ContactMethod.IN_APP
    // Worked out here, where the fields are read, so the send button follows every edit.
    val canSend = remember(method, contact, consent) { viewModel.valid() }

    // The button's enabled state comes from canSend. That value is recomputed only when method,
    // contact or consent changes, so an edit to the message alone keeps the previous result. While
    // submit is Sending, the button shows its loading state, and each tap calls viewModel.send.
    PsicoScreen(
        title = "Solicitar apoyo",
        topBar = { PsicoTopBar(onBack = { navigator.back() }, title = selectedTopic.title) },
        bottomBar = {
            PrimaryButton("Enviar solicitud", onClick = viewModel::send, enabled = canSend, loading = submit == SubmitState.Sending)
        },
    ) {
        Text("¿Cómo prefieres que te contacten?", color = BririLiaColors.pale, style = BririLiaTextStyles.section)
        Spacer(Modifier.height(10.dp))
        // 2 por fila.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) lays the options out two per row. With three methods, for instance, the
            // rows are [first, second] and [third], so the last row holds a single card.
            ContactMethod.entries.chunked(2).forEach { rowMethods ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each card is a radio-style selectable. A tap writes the option's name into
                    // the method flow, which changes contactMethod on the next composition and
                    // moves the selected highlight.
                    rowMethods.forEach { option ->
                        PsicoCard(
                            modifier = Modifier.weight(1f).selectable(
                                selected = option == contactMethod,
                                role = Role.RadioButton,
                                onClick = { viewModel.method.value = option.name },
                            ),
                            selected = option == contactMethod,
                            padding = 12.dp,
                        ) {
                            Text(option.label, color = BririLiaColors.pale, style = BririLiaTextStyles.body)
                        }
                    }
                }
            }
        }
        // Switching to IN_APP hides this field but does not clear the contact value already
        // entered; that value stays in the ViewModel flow.
        if (needsContact) {
            Spacer(Modifier.height(12.dp))
            // Input is truncated rather than rejected: pasting 150 characters keeps the first 120.
            // EMAIL selects the email keyboard and hint, and any other method that needs contact
            // gets the phone keyboard and the phone hint.
            FormField(
                value = contact,
                onChange = { viewModel.contact.value = it.take(120) },
                hint = if (contactMethod == ContactMethod.EMAIL) "Tu correo" else "Tu número (con código de país)",
                keyboard = if (contactMethod == ContactMethod.EMAIL) KeyboardType.Email else KeyboardType.Phone,
            )
        } else {
            Spacer(Modifier.height(8.dp))
            Text("Verás el estado en \"Mis solicitudes\" dentro de la app.", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        // The message is cut to 500 characters the same way. Its 110 dp minimum height makes it
        // read as a multi-line area.
        FormField(value = message, onChange = { viewModel.message.value = it.take(500) }, hint = "Mensaje opcional: lo que quieras que sepan (máx. 500)", minHeight = 110)
        Spacer(Modifier.height(12.dp))
        // The whole row is the toggle target, so tapping the text flips consent just as tapping
        // the box does. The checkbox passes a null callback and only draws the state.
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(value = consent, role = Role.Checkbox, onValueChange = { viewModel.consent.value = it }),
            verticalAlignment = Alignment.Top,
        ) {
            Checkbox(checked = consent, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = BririLiaColors.violet))
            Spacer(Modifier.width(8.dp))
            Text(
                "Acepto que Psico Care guarde esta solicitud y mi dato de contacto solo para que una persona del equipo de apoyo me contacte.",
                color = BririLiaColors.pale, style = BririLiaTextStyles.bodySmall,
            )
        }
        // A selectable that is always unselected acts as a plain click target with button
        // semantics. The start padding indents the link past the checkbox column.
        Text(
            "Ver política de privacidad",
            color = BririLiaColors.violetText, style = BririLiaTextStyles.bodySmall,
            modifier = Modifier.padding(start = 48.dp, top = 4.dp).selectable(selected = false, role = Role.Button, onClick = { navigator.go(Legal) }),
        )
        // Estado del envío: error con reintento o carga.
        when (val s = submit) {
            is SubmitState.Failed -> {
                Spacer(Modifier.height(12.dp))
                // Offline failures get a specific message saying the request was not sent. Any
                // other ApiError shows its own userMessage.
                val msg = if (s.error is ApiError.Offline) {
                    "Sin conexión: tu solicitud no se envió. Revisa tu internet y vuelve a intentarlo."
                } else {
                    s.error.userMessage
                }
                // Retry calls the same send method as the bottom button.
                ErrorNotice(msg, onRetry = viewModel::send)
            }
            SubmitState.Sending -> {
                Spacer(Modifier.height(12.dp))
                LoadingState("Enviando tu solicitud… (pendiente de confirmación del servidor)")
            }
            // Idle adds nothing below the form.
            SubmitState.Idle -> Unit
        }
    }
}

/**
 * Draws a filled, rounded input box with an overlaid hint. Callers own the text state and get
 * every change through onChange, so any length limit is applied by the caller before the value is
 * stored.
 */
@Composable
private fun FormField(value: String, onChange: (String) -> Unit, hint: String, keyboard: KeyboardType = KeyboardType.Text, minHeight: Int = 24) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BririLiaShapes.field)
            .background(BririLiaColors.cardFill)
            .padding(16.dp),
    ) {
        // The hint is drawn first in the Box, so the text field sits on top of it. The hint
        // disappears as soon as value holds a single character.
        if (value.isEmpty()) {
            Text(hint, color = BririLiaColors.lavender, style = BririLiaTextStyles.body)
        }
        // contentDescription is set to the hint, so accessibility services still get a label after
        // the visible hint is gone.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
            cursorBrush = SolidColor(BririLiaColors.violet),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight.dp)
                .semantics { contentDescription = hint },
        )
    }
}

/** Confirmación con el número de solicitud. */
@Composable
fun SupportSentScreen(requestId: String, navigator: Navigator) {
    // Both the back arrow and the first button go home instead of popping, so neither returns to
    // the submitted form. The requestId passed in is shown as is in the first row.
    PsicoScreen(
        title = "Solicitud enviada",
        background = BackgroundStyle.TopGlow,
        topBar = { PsicoTopBar(onBack = { navigator.home() }) },
        bottomBar = {
            PrimaryButton("Volver al inicio", onClick = navigator::home)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Ver mis solicitudes", onClick = { navigator.go(MyRequests) }, color = BririLiaColors.plum)
        },
    ) {
        AssetImage(R.drawable.mascot_pair_celebrate, null, Modifier.fillMaxWidth().aspectRatio(1.9024943f))
        Spacer(Modifier.height(8.dp))
        Text(
            buildAnnotatedString { append("¡Solicitud "); withStyle(SpanStyle(color = BririLiaColors.violet)) { append("enviada") }; append("!") },
            color = BririLiaColors.pale, style = BririLiaTextStyles.display, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "El servidor de Psico Care confirmó tu solicitud. Una persona del equipo de apoyo la revisará.",
            color = BririLiaColors.lavender, style = BririLiaTextStyles.subtitle, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // Both rows open MyRequests, where this request's status is listed.
        NavigationRow(R.drawable.badge_calendar, "Hemos recibido tu solicitud", "Número de solicitud: $requestId", { navigator.go(MyRequests) })
        Spacer(Modifier.height(10.dp))
        NavigationRow(R.drawable.badge_bell, "Sigue el estado en la app", "Lo verás en Notificaciones y en Mis solicitudes.", { navigator.go(MyRequests) })

        // Recursos de apoyo publicados por el formulario tras el envío.
        val safetyResources by SafetyHandoff.resources.collectAsStateWithLifecycle()
        // The card appears only when the form published a non-empty list before navigating. With
        // an empty list, the screen ends after the two rows.
        if (safetyResources.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            SupportResourcesCard(
                resources = safetyResources,
                onCta = { navigator.go(MyRequests) },
                title = "Mientras tanto, no estás solo/a",
            )
        }
    }
}

/**
 * Seguimiento de estado: número de solicitud, motivo, fecha, contacto y estado.
 */
@Composable
fun MyRequestsScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    // With no key, this screen uses the default key for the class, so one MyRequestsViewModel is
    // shared per store.
    val viewModel: MyRequestsViewModel = viewModel {
        // El handle se crea igual que en el resto de pantallas, aunque aquí no se usa.
        createSavedStateHandle()
        MyRequestsViewModel(container.support)
    }
    val requests by viewModel.requests.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()

    // Keyed on Unit, refresh runs once each time the screen enters composition, not on
    // recomposition. Later refreshes come from the bottom button, which is disabled while one is
    // in progress.
    LaunchedEffect(Unit) { viewModel.refresh() }

    PsicoScreen(
        title = "Mis solicitudes",
        topBar = { PsicoTopBar(onBack = { navigator.back() }, title = "Mis solicitudes") },
        bottomBar = {
            SecondaryButton(if (refreshing) "Actualizando…" else "Actualizar estado", onClick = { viewModel.refresh() }, enabled = !refreshing)
        },
    ) {
        // While requests is null, the content lambda returns early and the body stays blank. An
        // empty list instead reaches the empty state below.
        val list = requests ?: return@PsicoScreen
        // After the empty state, the Column below still composes, with no cards in it.
        if (list.isEmpty()) {
            EmptyState("Aún no has enviado solicitudes", "Cuando pidas apoyo humano, verás aquí su estado.")
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            list.forEach { request ->
                PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(request.topic.title, color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
                            // The second line joins the request id and the creation date formatted
                            // by journalDate with a middle dot, in the form "id · date".
                            Text("${request.requestId} · ${journalDate(request.createdAt)}", color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall)
                            Text("Contacto: ${request.contactMethod.label}", color = BririLiaColors.lavender, style = BririLiaTextStyles.label)
                        }
                        // The status label sits in a pill on the right, centred vertically against
                        // the text column.
                        Pill(request.status.label)
                    }
                }
            }
        }
    }
}
