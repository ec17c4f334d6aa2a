/*
 * Builds the Compose screens for a practice conversation: a setup screen where the user picks a
 * scenario and an intensity, and a chat screen that runs the practice through a
 * SimulationViewModel. The choices pass between screens as wire strings inside navigation
 * destinations. The chat screen turns those strings back into enum values, using defaults when
 * nothing matches, and keys its view model by the raw strings. It draws whatever the view model
 * state holds and forwards typed input, finish requests and retries to it. It also collects the
 * view model's event flow for navigation. Two small helpers draw a segmented progress bar and a
 * centred note.
 */
package com.bririlia.demo.ui.screens.simulation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.SimulationIntensity
import com.bririlia.demo.core.model.SimulationScenario
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.BackgroundStyle
import com.bririlia.demo.ui.components.ChatComposer
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.BririLiaBackground
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.StatusPill
import com.bririlia.demo.ui.components.SuggestionChip
import com.bririlia.demo.ui.components.SupportResourcesCard
import com.bririlia.demo.ui.components.ThinkingIndicator
import com.bririlia.demo.ui.navigation.Achievement
import com.bririlia.demo.ui.navigation.HumanConnection
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.SimulationChat
import com.bririlia.demo.ui.navigation.VoicePractice

/**
 * Both screens read this map with getValue, which throws if a key is absent. The dialog loops over
 * every SimulationScenario entry, so each entry needs a description here.
 */
private val scenarioDescriptions: Map<SimulationScenario, String> = mapOf(
    SimulationScenario.JOB_INTERVIEW to "Una entrevista de trabajo o de beca. NeuroIA interpreta a la persona que entrevista.",
    SimulationScenario.SOCIAL_EVENT to "Conocer gente nueva en una actividad. NeuroIA interpreta a alguien que acabas de conocer.",
    SimulationScenario.FAMILY_CONVERSATION to "Hablar con tu mamá o tu papá sobre algo que te preocupa.",
    SimulationScenario.PARTNER_CONVERSATION to "Hablar con tu pareja sobre un problema de la relación.",
    SimulationScenario.SET_BOUNDARY to "Poner un límite a un amigo o compañero, con respeto.",
)

// ── Setup: scenario + intensity ──────────────────────────────────────────────
@Composable
fun SimulationSetupScreen(initialScenario: String, navigator: Navigator) {
    // The incoming wire string is matched against each scenario's wire value, and JOB_INTERVIEW is
    // used when nothing matches. rememberSaveable keeps the pick across configuration changes, so
    // a rotation does not reset it to the argument.
    var scenario by rememberSaveable {
        mutableStateOf(SimulationScenario.entries.firstOrNull { it.wire == initialScenario } ?: SimulationScenario.JOB_INTERVIEW)
    }
    var intensity by rememberSaveable { mutableStateOf(SimulationIntensity.GENTLE) }
    // Plain remember, so the scenario dialog closes again if the activity is recreated, while
    // scenario and intensity survive.
    var showDialog by remember { mutableStateOf(false) }

    // Both bottom buttons send the current scenario and intensity as wire strings; the chat and
    // voice destinations must parse them back.
    PsicoScreen(
        title = "Elige cómo quieres empezar",
        background = BackgroundStyle.TopGlow,
        topBar = {
            PsicoTopBar(
                onBack = navigator::back,
                trailing = { ProfileButton({ navigator.tab(MainTab.PROFILE) }) },
            )
        },
        bottomBar = {
            PrimaryButton("Comenzar", { navigator.go(SimulationChat(scenario.wire, intensity.wire)) })
            Spacer(Modifier.height(10.dp))
            SecondaryButton(
                "Practicar por voz",
                { navigator.go(VoicePractice(scenario.wire, intensity.wire)) },
                leadingIcon = R.drawable.ui_mic,
                contentColor = BririLiaColors.Violet,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Esto es una práctica guiada, no una evaluación.",
                color = BririLiaColors.Lavender,
                style = BririLiaTextStyles.label,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        },
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text("SIMULACIÓN", color = BririLiaColors.VioletText, style = BririLiaTextStyles.overline)
                Spacer(Modifier.height(6.dp))
                Text("Elige cómo quieres empezar", color = BririLiaColors.Pale, style = BririLiaTextStyles.title)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Tú marcas el ritmo. Puedes pausar o cambiar la intensidad en cualquier momento.",
                    color = BririLiaColors.Lavender,
                    style = BririLiaTextStyles.bodySmall,
                )
            }
            // The height follows from the fixed width and the ratio, about 88 / 0.664 ≈ 132.5dp.
            AssetImage(R.drawable.mascot_yarn_standing, null, Modifier.width(88.dp).aspectRatio(0.6641975f))
        }

        Spacer(Modifier.height(16.dp))

        // Scenario segmented control.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(BririLiaShapes.pill)
                .background(BririLiaColors.CardFill)
                .padding(4.dp),
        ) {
            // Only these two scenarios appear as pills. The other scenarios can only be picked in
            // the dialog, and when one of them is selected neither pill is highlighted.
            listOf(SimulationScenario.JOB_INTERVIEW, SimulationScenario.SOCIAL_EVENT).forEach { option ->
                val selected = scenario == option
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(BririLiaShapes.pill)
                        .background(if (selected) BririLiaColors.Violet else BririLiaColors.CardFill.copy(alpha = 0f))
                        .selectable(selected = selected, role = Role.Tab) { scenario = option }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(option.title, color = BririLiaColors.Pale, style = BririLiaTextStyles.body)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Tapping the card opens the scenario dialog. The description always follows the current
        // selection, including scenarios chosen through the dialog.
        PsicoCard(modifier = Modifier.fillMaxWidth(), onClick = { showDialog = true }, padding = 16.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetImage(R.drawable.sim_ic_scenario, null, Modifier.size(34.dp))
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Conoce el escenario", color = BririLiaColors.Pale, style = BririLiaTextStyles.cardTitle)
                    Text(scenarioDescriptions.getValue(scenario), color = BririLiaColors.Lavender, style = BririLiaTextStyles.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Draws one card per intensity entry, in declaration order. Tapping a card only changes
        // the saved choice and does not navigate.
        for (level in SimulationIntensity.entries) {
            val selected = intensity == level
            PsicoCard(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                selected = selected,
                padding = 16.dp,
                onClick = { intensity = level },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AssetImage(
                        if (level == SimulationIntensity.GENTLE) R.drawable.sim_ic_gentle else R.drawable.sim_ic_direct,
                        null, Modifier.size(40.dp),
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(level.title, color = BririLiaColors.Pale, style = BririLiaTextStyles.cardTitle)
                        Text(level.subtitle, color = BririLiaColors.Lavender, style = BririLiaTextStyles.bodySmall)
                    }
                    AssetImage(R.drawable.ui_chevron_right, null, Modifier.width(8.dp).height(14.dp))
                }
            }
        }
    }

    // Choosing a card sets the scenario and closes the dialog in one step. "Listo" and an outside
    // tap close it without changing anything.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            containerColor = BririLiaColors.CardSolid,
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Listo", color = BririLiaColors.VioletSoft) } },
            title = { Text("Elige el escenario", color = BririLiaColors.Pale, style = BririLiaTextStyles.section) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (option in SimulationScenario.entries) {
                        val selected = option == scenario
                        PsicoCard(
                            modifier = Modifier.fillMaxWidth(),
                            selected = selected,
                            padding = 12.dp,
                            onClick = { scenario = option; showDialog = false },
                        ) {
                            Text(option.title, color = BririLiaColors.Pale, style = BririLiaTextStyles.cardTitle)
                            Text(scenarioDescriptions.getValue(option), color = BririLiaColors.Lavender, style = BririLiaTextStyles.bodySmall)
                        }
                    }
                }
            },
        )
    }
}

// ── Chat ─────────────────────────────────────────────────────────────────────
@Composable
fun SimulationChatScreen(scenario: String, intensity: String, navigator: Navigator) {
    // Same parsing as the setup screen. Unknown strings fall back to JOB_INTERVIEW and GENTLE, so
    // the screen always has valid values.
    val scenarioValue = SimulationScenario.entries.firstOrNull { it.wire == scenario } ?: SimulationScenario.JOB_INTERVIEW
    val intensityValue = SimulationIntensity.entries.firstOrNull { it.wire == intensity } ?: SimulationIntensity.GENTLE
    val container = LocalAppContainer.current
    // The key is built from the raw route strings, not the parsed enums. Each scenario/intensity
    // pair gets its own view model in this store, and two different unknown strings get separate
    // view models even though they parse to the same defaults.
    val viewModel: SimulationViewModel = viewModel(
        key = "sim-$scenario-$intensity",
        factory = viewModelFactory {
            // The container's neuroIa, activities and settings are captured when the view model is
            // first created. Later recompositions reuse that instance and do not rebuild it.
            initializer {
                createSavedStateHandle()
                SimulationViewModel(scenarioValue, intensityValue, container.neuroIa, container.activities, container.settings)
            }
        },
    )
    // The State object is kept so it can be handed to each message row, and ui is a delegated read
    // of the same state for use on this screen.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val ui by uiState
    var input by rememberSaveable { mutableStateOf("") }
    var showFinishDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Runs again whenever the message count or the sending flag changes. The target index skips
    // the two header items and the messages. For example, with 3 messages it scrolls to index 5,
    // the first item after the last message, which is the thinking indicator while a reply is
    // pending.
    LaunchedEffect(ui.messages.size, ui.sending) {
        listState.animateScrollToItem(maxOf(ui.messages.size + 2, 0))
    }
    // Collected once for as long as this screen stays in composition. Navigation events stop being
    // handled when it leaves; a crisis opens the safety screen.
    LaunchedEffect(Unit) {
        viewModel.events.collect(SafetyEventCollector(navigator))
    }

    // paneTitle is announced by accessibility services, and the test tag lets UI tests find this
    // screen.
    BririLiaBackground(modifier = Modifier.semantics { paneTitle = "Práctica" }.testTag("screen:Práctica")) {
        // imePadding lifts the composer above the soft keyboard, and the list's weight lets it
        // shrink to fill what space is left.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            PsicoTopBar(
                onBack = navigator::back,
                title = "Práctica: ${scenarioValue.title.lowercase()}",
                trailing = {},
            )
            // The order of items matters for the scroll index: the status pill and the intro text
            // must stay the first two entries.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 20.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { StatusPill("${intensityValue.title} · ${scenarioValue.title}") }
                item {
                    Text(
                        "Práctica guiada, no una evaluación. Puedes pausar o cambiar la intensidad durante el ejercicio.",
                        color = BririLiaColors.Lavender,
                        style = BririLiaTextStyles.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    )
                }
                // LazyColumn requires unique keys, so two messages must differ in createdAt or
                // content. Only the closing message of a finished practice is drawn as Psico Care's.
                itemsIndexed(ui.messages, key = { _, it -> "${it.createdAt}-${it.content.hashCode()}" }) { index, _ ->
                    ChatMessageItemContent(ui.messages, uiState, index)
                }
                // The indicator text depends on whether any message exists yet. With no messages,
                // the pending reply is the scene's opening line rather than an answer.
                if (ui.sending) {
                    item {
                        ThinkingIndicator(
                            if (ui.messages.isEmpty()) "Preparando la escena…" else "Tu interlocutor está pensando…",
                        )
                    }
                }
                // Retry goes straight to the view model. What is retried is decided there, not
                // here.
                ui.error?.let { error ->
                    item { ErrorNotice(error.userMessage, onRetry = viewModel::retry) }
                }
                if (ui.resources.isNotEmpty()) {
                    item { SupportResourcesCard(ui.resources, { navigator.go(HumanConnection) }) }
                }
                // The chips show only between turns of an active practice. Each one sends a fixed
                // prompt as if the user had typed it.
                if (!ui.finished && ui.messages.isNotEmpty() && !ui.sending) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SuggestionChip("Dame un ejemplo", { viewModel.send("¿Me das un ejemplo de cómo podría responder?") })
                            SuggestionChip("Otra opción", { viewModel.send("¿Podemos intentarlo de otra forma?") })
                        }
                    }
                }
                // The closing actions show only when the practice finished without interruption.
                // The achievement button also needs an activityId from the view model.
                if (ui.finished && !ui.interrupted) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            if (ui.activityId != null) {
                                PrimaryButton("Ver mi logro", {
                                    // SOCIAL_EVENT maps to the "SOCIAL_SIMULATION" achievement id,
                                    // and every other scenario maps to "SIMULATION".
                                    navigator.go(Achievement(if (scenarioValue == SimulationScenario.SOCIAL_EVENT) "SOCIAL_SIMULATION" else "SIMULATION"))
                                })
                            }
                            SecondaryButton("Volver a herramientas", { navigator.tab(MainTab.TOOLS) })
                        }
                    }
                }
                item { Spacer(Modifier.height(8.dp)) }
            }
            // Once the practice is finished, the finish button and the composer are no longer
            // drawn, so no further input can reach the view model.
            if (!ui.finished) {
                Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp).navigationBarsPadding()) {
                    SecondaryButton(
                        "Terminar práctica",
                        { showFinishDialog = true },
                        modifier = Modifier.padding(bottom = 8.dp),
                        contentColor = BririLiaColors.Plum,
                    )
                    // The composer is disabled while a reply is pending, so sends cannot overlap
                    // from this screen.
                    ChatComposer(
                        value = input,
                        onValueChange = { input = it },
                        onSend = {
                            if (input.trim().lowercase() in setOf("terminar", "parar", "listo")) viewModel.finish() else viewModel.send(input)
                            input = ""
                        },
                        enabled = !ui.sending,
                        placeholder = "Escribe tu respuesta…",
                    )
                }
            }
        }
    }

    // Confirming closes the dialog before calling finish. "Seguir" or an outside tap keeps the
    // practice running.
    if (showFinishDialog) {
        AlertDialog(
            onDismissRequest = { showFinishDialog = false },
            containerColor = BririLiaColors.CardSolid,
            title = { Text("¿Terminar la práctica?", color = BririLiaColors.Pale, style = BririLiaTextStyles.section) },
            text = { Text("Se guardará lo que hiciste y podrás ver tu logro.", color = BririLiaColors.Gray, style = BririLiaTextStyles.body) },
            confirmButton = { TextButton(onClick = { showFinishDialog = false; viewModel.finish() }) { Text("Terminar", color = BririLiaColors.VioletSoft) } },
            dismissButton = { TextButton(onClick = { showFinishDialog = false }) { Text("Seguir", color = BririLiaColors.Gray) } },
        )
    }
}

/**
 * Draws one fixed-size pill per question, from index 0 up to total - 1. Nothing is drawn when
 * total is zero or negative.
 */
@Composable
fun QuestionProgress(answered: Int, total: Int, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (index in 0 until total) {
            // A segment is filled when its index is at most answered. For example, answered = 2
            // and total = 5 fills indices 0, 1 and 2, three segments, and leaves two in Lavender.
            val selected = index <= answered
            Box(
                modifier = Modifier
                    .width(30.dp)
                    .height(7.dp)
                    .clip(BririLiaShapes.pill)
                    .background(if (selected) BririLiaColors.Violet else BririLiaColors.Lavender)
                    .border(0.dp, BririLiaColors.Lavender, BririLiaShapes.pill),
            )
        }
    }
}

/**
 * Draws a full-width, centred body-style line in Lavender for short notes.
 */
@Composable
fun CenteredNote(text: String) {
    Text(
        text,
        color = BririLiaColors.Lavender,
        style = BririLiaTextStyles.body,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
