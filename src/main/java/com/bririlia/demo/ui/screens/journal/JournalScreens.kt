/*
 * The three journal screens: the list, the editor and the detail. Each gets its view model through
 * containerViewModel, built on container.journal, and moves to the others through Navigator routes
 * that carry the entry id. The editor and the detail watch one-shot flows from their view models
 * (saved, deleted) with collectors launched once per view model. The editor and the detail read
 * their fixed texts and the logo from ComposableSingletonsJournalScreens. journalDate formats
 * every date shown here, in Spanish.
 */
package com.bririlia.demo.ui.screens.journal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.repository.JournalRepository
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.EmptyState
import com.bririlia.demo.ui.components.LoadingState
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.components.ScreenHeader
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.navigation.JournalDetail
import com.bririlia.demo.ui.navigation.JournalEditor
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.NeuroIaChat
import com.bririlia.demo.ui.navigation.containerViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fecha de una entrada (también la usan las solicitudes de apoyo), p. ej. "7 oct 2026, 9:05". */
fun journalDate(time: Long): String =
    SimpleDateFormat("d MMM yyyy, H:mm", Locale.forLanguageTag("es")).format(Date(time))

/** Pestaña del diario: las entradas, de la más reciente a la más antigua, y una nueva reflexión. */
@Composable
fun JournalScreen(navigator: Navigator) {
    // The ViewModelStore owner keeps this view model, so recomposition reuses it. The list needs
    // only the journal repository; the SavedStateHandle is ignored.
    val vm = containerViewModel { container, _ -> JournalListViewModel(container.journal) }
    // collectAsStateWithLifecycle collects only while the screen is at least STARTED. Updates made
    // while it is in the background arrive when it returns.
    val entries by vm.entries.collectAsStateWithLifecycle()

    // This is a tab screen, so the top bar's back button switches to the Home tab through
    // navigator.tab instead of leaving a destination. The profile button switches to the Profile
    // tab in the same way.
    PsicoScreen(
        title = "Diario emocional",
        tabScreen = true,
        topBar = {
            PsicoTopBar(onBack = { navigator.tab(MainTab.HOME) }, trailing = { ProfileButton { navigator.tab(MainTab.PROFILE) } })
        },
    ) {
        Spacer(Modifier.height(8.dp))
        ScreenHeader("Diario emocional", subtitle = "Escribe lo que sientes.")
        Spacer(Modifier.height(14.dp))
        // A negative id (the route's default) opens the editor for a new entry.
        PrimaryButton("Nueva reflexión", { navigator.go(JournalEditor()) })
        Spacer(Modifier.height(16.dp))
        // Null means not loaded yet, which shows loading rather than the empty diary.
        val list = entries
        // The null check comes first, so the empty-diary message appears only after a load that
        // returned no rows.
        when {
            list == null -> LoadingState("Cargando tu diario…")
            list.isEmpty() -> EmptyState(
                title = "Todavía no hay reflexiones",
                body = "Cuando escribas en tu diario, tus reflexiones aparecerán aquí.",
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // forEach inside a Column composes every entry at once, not lazily. Each card
                // opens the detail route with that entry's id.
                list.forEach { entry ->
                    PsicoCard(Modifier.fillMaxWidth(), onClick = { navigator.go(JournalDetail(entry.id)) }, padding = 14.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // An entry without a mood shows neither the face nor the 12 dp gap, so
                            // its text starts at the card's edge.
                            entry.mood?.let {
                                AssetImage(it.face, it.tag, Modifier.size(40.dp))
                                Spacer(Modifier.width(12.dp))
                            }
                            // weight(1f) gives the text whatever width the face and the chevron
                            // leave. A long title is cut to two lines and ends with an ellipsis.
                            Column(Modifier.weight(1f)) {
                                Text(entry.title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(2.dp))
                                // Shows the entry's createdAt through journalDate, for example "7
                                // oct 2026, 9:05".
                                Text(journalDate(entry.createdAt), style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
                            }
                            AssetImage(R.drawable.ui_chevron_right, null, Modifier.width(8.dp).height(14.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Editor del diario: una entrada nueva (`entryId` negativo) o una existente. */
@Composable
fun JournalEditorScreen(entryId: Long, navigator: Navigator) {
    // Of the three journal view models, only this one receives the SavedStateHandle, together with
    // the journal and activities repositories and the route's entryId.
    val vm = containerViewModel { container, handle ->
        JournalEditorViewModel(entryId, container.journal, container.activities, handle)
    }
    // The screen writes body and mood straight into their .value, so the view model owns the
    // draft. saving turns the save button into its loading state.
    val body by vm.body.collectAsStateWithLifecycle()
    val mood by vm.mood.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()

    // Leaves the editor after each save; a new entry then opens its detail.
    LaunchedEffect(vm) { vm.saved.collect(JournalEditorSaveCollector(navigator, entryId)) }

    // Follows the same sign rule as the route. The list's JournalEditor() has a negative id and
    // gets "Nueva reflexión"; JournalEditor(5) gets "Editar reflexión".
    val title = if (entryId < 0L) "Nueva reflexión" else "Editar reflexión"
    // Guardar stays disabled until the body has a character that is not whitespace: "   " keeps it
    // off. The mood is not needed to save.
    PsicoScreen(
        title = title,
        topBar = {
            PsicoTopBar(
                onBack = JournalEditorBackAction(navigator),
                title = title,
                trailing = ComposableSingletonsJournalScreens.logoMarkLambda,
            )
        },
        bottomBar = {
            PrimaryButton("Guardar", JournalEditorSaveAction(vm), enabled = body.isNotBlank(), loading = saving)
        },
    ) {
        Spacer(Modifier.height(8.dp))
        Text("¿Cómo te sientes?", style = BririLiaTextStyles.section, color = BririLiaColors.pale)
        Spacer(Modifier.height(10.dp))
        // One card per mood; tapping the chosen one again clears it, since the mood is optional.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Mood.entries follows the enum's declared order. mood holds the enum's name as a
            // String, so selection compares m.name, and a null mood selects no card.
            Mood.entries.forEach { m ->
                val selected = mood == m.name
                // The weight splits the row evenly among all moods. selectable gives each card
                // radio-button semantics for accessibility, and a tap writes either the name or
                // null into vm.mood.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(BririLiaShapes.card)
                        .background(if (selected) BririLiaColors.lavender.copy(alpha = 0.42f) else BririLiaColors.cardFill)
                        .selectable(selected = selected, role = Role.RadioButton) { vm.mood.value = if (selected) null else m.name }
                        .padding(horizontal = 2.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AssetImage(m.face, contentDescription = null, modifier = Modifier.size(36.dp))
                    Spacer(Modifier.height(6.dp))
                    Text(m.tag, style = BririLiaTextStyles.label, color = BririLiaColors.pale, textAlign = TextAlign.Center)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The hint and the text field share this Box, so the hint is drawn under the field at the
        // same position.
        Box(Modifier.fillMaxWidth().clip(BririLiaShapes.field).background(BririLiaColors.cardFill).padding(14.dp)) {
            // The hint sits under the field and shows only while the text is empty.
            if (body.isEmpty()) Text("Escribe lo que sientes…", style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
            // Every change is cut to JournalRepository.MAX_LENGTH, pasted text included: pasting
            // 10 characters more than the limit keeps only the first MAX_LENGTH.
            BasicTextField(
                value = body,
                onValueChange = { vm.body.value = it.take(JournalRepository.MAX_LENGTH) },
                textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
                cursorBrush = SolidColor(BririLiaColors.violet),
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).semantics { contentDescription = "Texto de la reflexión" },
            )
        }
        // The counter shows body.length against the cap. Because typing is trimmed above, the
        // count stops at the limit while typing.
        Text(
            "${body.length}/${JournalRepository.MAX_LENGTH}",
            style = BririLiaTextStyles.label,
            color = BririLiaColors.lavender,
            textAlign = TextAlign.End,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
    }
}

/** Detalle de una entrada: leerla, editarla, reflexionar sobre ella con NeuroIA o borrarla. */
@Composable
fun JournalDetailScreen(entryId: Long, navigator: Navigator) {
    // The detail needs only the id and the journal repository; the handle is ignored.
    val vm = containerViewModel { container, _ -> JournalDetailViewModel(entryId, container.journal) }
    // entry is nullable: it is null before the first load and after a delete.
    val entry by vm.entry.collectAsStateWithLifecycle()
    // Plain remember, so an open confirmation does not survive the activity being recreated.
    var confirmDelete by remember { mutableStateOf(false) }

    // Back to the list once the entry is gone.
    LaunchedEffect(vm) { vm.deleted.collect(JournalDetailBackCollector(navigator)) }

    // The bottom buttons need only entryId, so they are usable before the entry has loaded.
    PsicoScreen(
        title = "Tu reflexión",
        topBar = {
            PsicoTopBar(
                onBack = JournalDetailBackAction(navigator),
                trailing = { RoundAssetButton(R.drawable.ui_btn_trash, "Borrar reflexión", { confirmDelete = true }) },
            )
        },
        bottomBar = {
            // The chat starts with the entry's text in its input, in the journal reflection mode.
            PrimaryButton("Reflexionar con NeuroIA", {
                // The route carries the mode as its wire string and only the entry id; the chat
                // screen fetches the entry itself.
                navigator.go(NeuroIaChat(mode = NeuroIaMode.JOURNAL_REFLECTION.wire, journalEntryId = entryId))
            })
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Editar", { navigator.go(JournalEditor(entryId)) })
        },
    ) {
        // Empty while the entry loads, and after it is deleted.
        val e = entry ?: return@PsicoScreen
        Spacer(Modifier.height(8.dp))
        // The creation date sits above the title as its overline.
        ScreenHeader(e.title, overline = journalDate(e.createdAt))
        e.mood?.let {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetImage(it.face, contentDescription = null, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(8.dp))
                // The detail shows the mood's label, while the list and the editor show its tag.
                Text(it.label, style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
            }
        }
        Spacer(Modifier.height(14.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 16.dp) {
            Text(e.body, style = BririLiaTextStyles.body, color = BririLiaColors.pale)
        }
    }

    // Confirm closes the dialog first and then calls vm.delete(). Leaving the screen happens in
    // the deleted collector above, not here.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = ComposableSingletonsJournalScreens.deleteTitleLambda,
            text = ComposableSingletonsJournalScreens.deleteTextLambda,
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete() }, content = ComposableSingletonsJournalScreens.deleteLabelLambda)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = ComposableSingletonsJournalScreens.cancelLabelLambda)
            },
            containerColor = BririLiaColors.cardSolid,
        )
    }
}
