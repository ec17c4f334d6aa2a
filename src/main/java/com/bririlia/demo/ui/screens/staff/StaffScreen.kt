/*
 * Builds the staff access screen in Compose. It shows a sign-in form for administrators and
 * psychologists and, once access is granted, a panel with dashboard counts, the team, contents and
 * service settings. The screen creates every piece of panel data as Compose state and hands those
 * objects to refresh, the refresh loop and the sign-in and save helpers, which write results back
 * into them. User actions go through one local runner that allows a single action at a time and
 * turns failures into the shared error text. While the access object is non-null, a keyed effect
 * keeps the panel data current. While a form is open, an editor branch replaces the whole panel.
 */
package com.bririlia.demo.ui.screens.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.LinkText
import com.bririlia.demo.ui.components.LoadingState
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.navigation.Navigator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/* ============================================================
 *  ACCESO DEL EQUIPO
 *  Administradores y psicólogos: inicio de sesión, comprobación
 *  del rol y panel (métricas, equipo, contenidos y ajustes).
 * ============================================================ */

private const val ADMIN = "Administrador"
private const val PSYCHOLOGIST = "Psicólogo"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffScreen(navigator: Navigator) {
    val context = LocalContext.current
    val app = context.applicationContext as BririLiaApplication
    val firebaseAccount = app.accountAuth
    // The client is created once per composition of this screen and reused by every request,
    // refresh and save below.
    val client = remember { StaffClient(context) }
    val scope = rememberCoroutineScope()

    // Login kind and email use rememberSaveable, so they survive recreation such as rotation. The
    // password uses plain remember and is cleared when that happens.
    val loginKind = rememberSaveable { mutableStateOf(ADMIN) }
    val enteredEmail = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A null value means nobody has entered. A non-null value switches the screen to the panel and
    // keys the refresh effect below. Its "role", "name" and "email" fields drive the header.
    val access = remember { mutableStateOf<JSONObject?>(null) }
    val days = remember { mutableIntStateOf(7) }
    val dashboard = remember { mutableStateOf<JSONObject?>(null) }
    val people = remember { mutableStateOf(emptyList<JSONObject>()) }
    val contents = remember { mutableStateOf(emptyList<JSONObject>()) }
    val settings = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds null while the panel is shown. Otherwise it holds "person", "content" or "settings",
    // which selects the form StaffEditor draws in place of the panel.
    val editor = remember { mutableStateOf<String?>(null) }
    // Holds the content being edited, or null for a new one. The content cards set it before
    // opening the editor, so the editor can tell editing from creating.
    val editingContent = remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }

    // One action at a time; its failure is shown as the panel's error.
    fun act(block: suspend () -> Unit) {
        // A tap that arrives while another action is still running is dropped rather than queued.
        // While busy is true, the buttons below also show loading or are disabled.
        if (busy) return
        busy = true
        // The previous message is cleared before the new action starts, so a stale error never
        // sits beside a fresh attempt.
        error.value = null
        scope.launch {
            try {
                block()
            } catch (cause: CancellationException) {
                // Coroutine cancellation is rethrown rather than turned into an error, so leaving
                // the screen cancels a running action without writing a message into state.
                throw cause
            } catch (cause: Exception) {
                error.value = cause.userMessage()
            } finally {
                // This runs on success, failure and cancellation alike, so the runner can never
                // stay locked after an exception.
                busy = false
            }
        }
    }
    // This wraps refresh over the same state objects so that a save or status change can reload
    // the panel inside the same act block. A reload failure is then reported like the action's own
    // failure.
    val reload: suspend () -> Unit = { refresh(client, access, days, dashboard, people, contents, settings, error) }

    // Polls while access is granted; a new window of days starts a fresh round at once.
    LaunchedEffect(access.value, days.intValue) {
        // Both keys restart the effect. Switching from 7 to 30 days cancels the running loop and
        // starts a new one. When access returns to null, the loop is cancelled and not restarted.
        if (access.value != null) staffRefreshLoop(client, access, days, dashboard, people, contents, settings, error)
    }

    PsicoScreen(
        title = "Acceso del equipo",
        topBar = {
            CenterAlignedTopAppBar(
                title = ComposableSingletonsStaffScreen.titleLambda,
                actions = {
                    TextButton(onClick = staffBackAction(navigator), content = ComposableSingletonsStaffScreen.closeLabelLambda)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = BririLiaColors.pale,
                    actionIconContentColor = BririLiaColors.pale,
                ),
            )
        },
    ) {
        Spacer(Modifier.height(8.dp))
        val account = access.value
        // The branch order decides the view. With no account the sign-in form shows; with an open
        // editor the form replaces the panel; otherwise the panel shows.
        if (account == null) {
            Text("Acceso de administradores y psicólogos", style = BririLiaTextStyles.title, color = BririLiaColors.pale)
            Spacer(Modifier.height(8.dp))
            Text(
                "Elige tu tipo de acceso e inicia sesión con la cuenta que te dio de alta el equipo de Psico Care.",
                style = BririLiaTextStyles.body, color = BririLiaColors.lavender,
            )
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (kind in listOf(ADMIN, PSYCHOLOGIST)) {
                    PsicoCard(
                        Modifier.weight(1f),
                        selected = loginKind.value == kind,
                        onClick = { loginKind.value = kind; error.value = null },
                    ) {
                        Text(kind, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The input is cut at 254 characters: pasting 300 characters keeps only the first 254.
            // The password field below is cut at 128.
            StaffField(enteredEmail.value, { enteredEmail.value = it.take(254) }, "Correo electrónico", KeyboardType.Email)
            Spacer(Modifier.height(10.dp))
            StaffField(password.value, { password.value = it.take(128) }, "Contraseña", KeyboardType.Password, secret = true)
            error.value?.let { Spacer(Modifier.height(8.dp)); ErrorNotice(it) }
            Spacer(Modifier.height(14.dp))
            PrimaryButton(
                "Iniciar sesión",
                onClick = { act { emailSignInAccess(firebaseAccount, client, enteredEmail, password, loginKind, access) } },
                loading = busy,
            )
            Spacer(Modifier.height(10.dp))
            SecondaryButton(
                "Continuar con Google",
                onClick = { act { googleSignInAccess(firebaseAccount, context, client, loginKind, access) } },
                enabled = !busy,
                color = BririLiaColors.lavender,
            )
            // A verified session already on this phone can enter without signing in again.
            firebaseAccount.readyAccount()?.let { (_, email) ->
                Spacer(Modifier.height(8.dp))
                LinkText(
                    "Continuar como ${email ?: "la sesión actual"}",
                    onClick = { act { loginKindAccess(client, loginKind, access) } },
                )
            }
        } else if (editor.value != null) {
            // Unknown editor values still reach StaffEditor, which treats anything other than
            // "person" or "content" as the settings form.
            StaffEditor(
                kind = editor.value.orEmpty(),
                content = editingContent.value,
                settings = settings.value,
                busy = busy,
                error = error.value,
                onSave = { body ->
                    act {
                        // The save runs first and reload only after it returns. If the save
                        // throws, no reload happens and the error shows inside the editor, which
                        // receives error.value.
                        saveStaffEdit(client, body, editor, editingContent)
                        reload()
                    }
                },
                onCancel = { editor.value = null; error.value = null },
            )
        } else {
            // Only the exact role "admin" gets the administrator view. Any other role, including a
            // missing one, gets the psychologist view.
            val admin = account.optString("role") == "admin"
            // optString gives "" for a missing name, so the header falls back to the email
            // address.
            Text(account.optString("name").ifEmpty { account.optString("email") }, style = BririLiaTextStyles.title, color = BririLiaColors.pale)
            Text(
                (if (admin) ADMIN else PSYCHOLOGIST) + " · " + account.optString("email"),
                style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender,
            )
            error.value?.let { Spacer(Modifier.height(10.dp)); ErrorNotice(it) }
            Spacer(Modifier.height(16.dp))
            if (admin) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (n in listOf(7, 30, 90)) {
                        // Picking a window only changes days. The keyed effect then reloads the
                        // dashboard, which builds a request such as "dashboard?days=30".
                        PsicoCard(Modifier.weight(1f), selected = days.intValue == n, onClick = { days.intValue = n }, padding = 10.dp) {
                            Text("$n días", style = BririLiaTextStyles.label, color = BririLiaColors.pale)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                val numbers = dashboard.value
                // A null dashboard means no successful admin refresh has finished yet, so a
                // loading state shows instead of the counts.
                if (numbers == null) {
                    LoadingState("Cargando el panel…")
                } else {
                    PsicoCard(Modifier.fillMaxWidth()) {
                        // The heading prefers the "days" field the server returned and falls back
                        // to the selected window when that field is absent.
                        Text("Últimos ${numbers.optInt("days", days.intValue)} días", style = BririLiaTextStyles.section, color = BririLiaColors.pale)
                        for ((key, label) in DASHBOARD) {
                            // Counts missing from the response are skipped rather than shown as
                            // zero. A present but non-numeric value is shown as 0 by optInt.
                            if (numbers.has(key)) StaffLine(label, numbers.optInt(key).toString())
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                PsicoCard(Modifier.fillMaxWidth(), content = ComposableSingletonsStaffScreen.wellnessTrendLambda)
                Spacer(Modifier.height(20.dp))
                Text("Equipo", style = BririLiaTextStyles.section, color = BririLiaColors.pale)
                for (person in people.value) {
                    Spacer(Modifier.height(8.dp))
                    // Any role other than "psychologist" is labelled as an administrator, and any
                    // status other than "active" is labelled Inactivo.
                    val psychologist = person.optString("role") == "psychologist"
                    val active = person.optString("status") == "active"
                    PsicoCard(Modifier.fillMaxWidth()) {
                        Text(person.optString("name"), style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
                        Text(
                            listOfNotNull(
                                person.optString("email"),
                                if (psychologist) PSYCHOLOGIST else ADMIN,
                                person.optString("specialty").ifEmpty { null },
                                if (active) "Activo" else "Inactivo",
                            ).joinToString(" · "),
                            style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender,
                        )
                        // Only psychologists get a toggle. It sends the opposite of the current
                        // status ("active" becomes "inactive" and the reverse) and then reloads
                        // the team.
                        if (psychologist) {
                            LinkText(
                                if (active) "Desactivar" else "Activar",
                                onClick = {
                                    act {
                                        updatePsychologistStatus(client, person, if (active) "inactive" else "active")
                                        reload()
                                    }
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Añadir psicólogo", onClick = { editor.value = "person" }, enabled = !busy, color = BririLiaColors.lavender)
            } else {
                PsicoCard(Modifier.fillMaxWidth(), content = ComposableSingletonsStaffScreen.psychologistNoteLambda)
            }

            Spacer(Modifier.height(20.dp))
            Text("Contenidos", style = BririLiaTextStyles.section, color = BririLiaColors.pale)
            for (item in contents.value) {
                Spacer(Modifier.height(8.dp))
                // editingContent is set before the editor opens, so StaffEditor's remembered
                // fields start from this item's values.
                PsicoCard(Modifier.fillMaxWidth(), onClick = { editingContent.value = item; editor.value = "content" }) {
                    Text(item.optString("title"), style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
                    Text(
                        item.optString("category") + " · " + if (item.optBoolean("published")) "Publicado" else "Borrador",
                        style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            SecondaryButton(
                "Nuevo contenido",
                onClick = { editingContent.value = null; editor.value = "content" },
                enabled = !busy,
                color = BririLiaColors.lavender,
            )

            // Settings are shown to every signed-in role once loaded, but only administrators see
            // the link that opens the settings form.
            settings.value?.let { current ->
                Spacer(Modifier.height(20.dp))
                PsicoCard(Modifier.fillMaxWidth()) {
                    Text("Ajustes del servicio", style = BririLiaTextStyles.section, color = BririLiaColors.pale)
                    StaffLine("Modelo", current.optString("model"))
                    StaffLine("Análisis visual", if (current.optBoolean("vision")) "Activado" else "Desactivado")
                    StaffLine("Memorias", if (current.optBoolean("memories")) "Activadas" else "Desactivadas")
                    if (admin) LinkText("Editar ajustes", onClick = { editor.value = "settings" })
                }
            }
        }
    }
}

/** The dashboard's counts, in the order they are shown. */
private val DASHBOARD = listOf(
    "accounts" to "Cuentas",
    "newAccounts" to "Cuentas nuevas",
    "sessions" to "Sesiones",
    "anonymousSessions" to "Sesiones sin cuenta",
    "conversations" to "Conversaciones",
    "messages" to "Mensajes",
    "supportRequests" to "Solicitudes de apoyo",
    "urgentRequests" to "Solicitudes urgentes",
    "psychologists" to "Psicólogos activos",
)

/**
 * Loads what the signed-in kind of staff may see: an administrator gets the dashboard for the
 * chosen window of days and the whole team; everyone gets the contents and the service settings.
 */
internal suspend fun refresh(
    client: StaffClient,
    access: MutableState<JSONObject?>,
    days: MutableIntState,
    dashboard: MutableState<JSONObject?>,
    people: MutableState<List<JSONObject>>,
    contents: MutableState<List<JSONObject>>,
    settings: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    // The role is read at call time. A psychologist never requests the dashboard or the team, so
    // those states keep whatever they last held.
    if (access.value?.optString("role") == "admin") {
        dashboard.value = client.request("dashboard?days=${days.intValue}")
        // The team is sorted with StaffByNameComparator before it is stored. A missing "people"
        // array gives an empty list through objects.
        people.value = client.request("people").optJSONArray("people").objects().sortedWith(StaffByNameComparator())
    }
    contents.value = client.request("content").optJSONArray("contents").objects()
    settings.value = client.request("settings")
    // The error is cleared only after every request succeeds. Any throw stops the remaining
    // requests and leaves the earlier values and the error untouched.
    error.value = null
}

/** The sentence shown for a failed staff request. */
internal fun Exception.userMessage(): String =
    if (this is StaffFailure) message.orEmpty() else "No se pudo conectar con el panel. Revisa tu conexión e inténtalo de nuevo."

/**
 * Converts a possibly missing array to a list of objects, giving an empty list for null.
 * getJSONObject throws if an element is not an object, and act then reports that through
 * userMessage.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

@Composable
private fun StaffLine(label: String, value: String) {
    // SpaceBetween puts the label at the start and the value at the end of the row.
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
        Text(value, style = BririLiaTextStyles.body, color = BririLiaColors.pale)
    }
}

/** Add a psychologist, write or edit a content, or change the service settings. */
@Composable
private fun ColumnScope.StaffEditor(
    kind: String,
    content: JSONObject?,
    settings: JSONObject?,
    busy: Boolean,
    error: String?,
    onSave: (JSONObject) -> Unit,
    onCancel: () -> Unit,
) {
    // These remember calls have no keys, so the initial values are read once when the editor
    // enters composition. Changes to content or settings while it stays open do not reset the
    // fields.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var specialty by remember { mutableStateOf("") }
    var title by remember { mutableStateOf(content?.optString("title").orEmpty()) }
    var text by remember { mutableStateOf(content?.optString("body").orEmpty()) }
    var category by remember { mutableStateOf(content?.optString("category").orEmpty()) }
    // A new content starts unpublished. The settings switches below likewise start off when no
    // settings are loaded.
    var published by remember { mutableStateOf(content?.optBoolean("published") ?: false) }
    var model by remember { mutableStateOf(settings?.optString("model").orEmpty()) }
    var vision by remember { mutableStateOf(settings?.optBoolean("vision") ?: false) }
    var memories by remember { mutableStateOf(settings?.optBoolean("memories") ?: false) }

    Text(
        when (kind) {
            "person" -> "Añadir psicólogo"
            "content" -> if (content != null) "Editar contenido" else "Nuevo contenido"
            else -> "Ajustes del servicio"
        },
        style = BririLiaTextStyles.title, color = BririLiaColors.pale,
    )
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (kind) {
            "person" -> {
                StaffField(name, { name = it.take(80) }, "Nombre", KeyboardType.Text)
                StaffField(email, { email = it.take(254) }, "Correo del psicólogo", KeyboardType.Email)
                StaffField(specialty, { specialty = it.take(80) }, "Especialidad (opcional)", KeyboardType.Text)
            }
            "content" -> {
                StaffField(title, { title = it.take(120) }, "Título", KeyboardType.Text)
                StaffField(text, { text = it.take(5000) }, "Texto", KeyboardType.Text, singleLine = false)
                StaffField(category, { category = it.take(40) }, "Categoría", KeyboardType.Text)
                StaffSwitch("Publicado", published) { published = it }
            }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The model can only be picked from these four values. A loaded model outside
                    // the list leaves no card selected, but it is still saved unchanged if the
                    // user never picks one.
                    for (state in listOf("loaded", "loading", "sleeping", "unavailable")) {
                        PsicoCard(selected = model == state, onClick = { model = state }, padding = 8.dp) {
                            Text(state, style = BririLiaTextStyles.label, color = BririLiaColors.pale)
                        }
                    }
                }
                StaffSwitch("Análisis visual", vision) { vision = it }
                StaffSwitch("Memorias", memories) { memories = it }
            }
        }
        // The error shown here is the shared panel error, so a failed save keeps the form and its
        // typed values on screen.
        error?.let { ErrorNotice(it) }
    }
    Spacer(Modifier.height(16.dp))
    // The body is built from the current field values at the moment of the tap. Text fields are
    // trimmed, so input with surrounding spaces is sent without them.
    PrimaryButton(
        "Guardar",
        onClick = {
            onSave(
                when (kind) {
                    "person" -> JSONObject().put("name", name.trim()).put("email", email.trim())
                        .apply { if (specialty.isNotBlank()) put("specialty", specialty.trim()) }
                    "content" -> JSONObject().put("title", title.trim()).put("body", text.trim())
                        .put("category", category.trim()).put("published", published)
                    else -> JSONObject().put("model", model).put("vision", vision).put("memories", memories)
                },
            )
        },
        loading = busy,
    )
    Spacer(Modifier.height(8.dp))
    // The cancel button is centred in the parent column through ColumnScope.align, which is why
    // StaffEditor is declared on ColumnScope.
    TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.CenterHorizontally), content = ComposableSingletonsStaffScreen.cancelLabelLambda)
}

@Composable
private fun StaffSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes all spare width, pushing the switch to the end of the row.
        Text(label, style = BririLiaTextStyles.body, color = BririLiaColors.pale, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The switch carries the label as its content description, so screen readers name it even
        // though the Text beside it is separate.
        Switch(checked, onChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

@Composable
private fun StaffField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    secret: Boolean = false,
    singleLine: Boolean = true,
) {
    // The Box stacks its children, so the placeholder Text is drawn underneath the text field in
    // the same padded, clipped area.
    Box(
        Modifier.fillMaxWidth()
            .clip(BririLiaShapes.field)
            .background(BririLiaColors.cardFill)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        // The placeholder disappears as soon as one character is typed. The semantics on the field
        // below keep that label for screen readers.
        if (value.isEmpty()) {
            Text(placeholder, style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = singleLine,
            textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
            cursorBrush = SolidColor(BririLiaColors.violet),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
        )
    }
}
