/*
 * Two Compose screens for a gradual exposure route: one lists every level with its state and
 * overall progress, and the other is where the user practises a single level, writes notes, pauses
 * or marks it done. Both build an ExposureViewModel from the app container's exposure and
 * activities dependencies and render its steps flow. Progress and the current level are derived
 * from that list by ExposureRepository helpers. The step screen calls open(level) on entry, then
 * hands completed and paused events to collectors that drive the navigator. Notes stay in local
 * saveable state and reach the view model only through pause or complete.
 */
package com.bririlia.demo.ui.screens.exposure

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ExposureState
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.data.repository.ExposureRepository
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.Pill
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.SegmentedProgress
import com.bririlia.demo.ui.navigation.ExposureStepRoute
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.NeuroIaChat

/** Ruta de exposición gradual. */
@Composable
fun ExposureRouteScreen(navigator: Navigator) {
    // The container comes from a composition local, so this screen must be composed under a
    // provider of LocalAppContainer.
    val container = LocalAppContainer.current
    // A factory is needed because the view model takes constructor arguments; the initializer runs
    // only when the current ViewModelStoreOwner holds no ExposureViewModel yet.
    val vm: ExposureViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                ExposureViewModel(container.exposure, container.activities)
            }
        },
    )
    // Collection is lifecycle-aware, so the list stops updating while the screen is below the
    // started state.
    val steps by vm.steps.collectAsStateWithLifecycle()
    // Progress is an integer percentage; it is shown with a "%" suffix and divided by 100 for the
    // bar.
    val progress = ExposureRepository.progress(steps)
    val current = ExposureRepository.currentLevel(steps)

    PsicoScreen(
        title = "Exposición gradual",
        topBar = { PsicoTopBar(onBack = navigator::back, trailing = { ProfileButton { navigator.tab(MainTab.PROFILE) } }) },
        bottomBar = {
            PrimaryButton("Continuar nivel $current", onClick = { navigator.go(ExposureStepRoute(current)) }, enabled = steps.isNotEmpty())
        },
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("EXPOSICIÓN GRADUAL", style = BririLiaTextStyles.overline, color = BririLiaColors.VioletText)
                Spacer(Modifier.height(6.dp))
                Text("Avanza en pasos pequeños", style = BririLiaTextStyles.title, color = BririLiaColors.Pale)
                Spacer(Modifier.height(6.dp))
                Text("Elige pasos alcanzables. Puedes pausar, repetir o volver cuando quieras.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.Lavender)
            }
            // The width is fixed and the ratio sets the height, for example 84 dp / 0.6641975
            // gives about 126.5 dp tall.
            AssetImage(R.drawable.mascot_yarn_standing, null, Modifier.width(84.dp).aspectRatio(0.6641975f))
        }
        Spacer(Modifier.height(14.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 16.dp) {
            Row(verticalAlignment = Alignment.Top) {
                // With an empty list the total is raised to 1, so the card reads "de 1" instead of
                // "de 0".
                Text("Nivel $current de ${steps.size.coerceAtLeast(1)}", style = BririLiaTextStyles.cardTitle, color = BririLiaColors.VioletText, modifier = Modifier.weight(1f))
                Text("$progress%", style = BririLiaTextStyles.cardTitle, color = BririLiaColors.Pale)
            }
            Spacer(Modifier.height(10.dp))
            // Dividing converts the percentage to the 0..1 fraction the bar expects; for example,
            // 40 becomes 0.4.
            SegmentedProgress(progress / 100f)
        }
        Spacer(Modifier.height(14.dp))
        Text("Ruta · Conocer gente nueva", style = BririLiaTextStyles.section, color = BririLiaColors.Pale)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cards appear in the order of the steps list as emitted by the view model.
            steps.forEach { step ->
                val locked = step.state == ExposureState.LOCKED
                // A step is highlighted when it is ACTIVE, or when it is AVAILABLE at the current
                // level; a COMPLETED step at the current level stays unhighlighted.
                val selected = step.state == ExposureState.ACTIVE || (step.level == current && step.state == ExposureState.AVAILABLE)
                PsicoCard(
                    modifier = Modifier.fillMaxWidth(),
                    selected = selected,
                    onClick = if (locked) null else ({ navigator.go(ExposureStepRoute(step.level)) }),
                    padding = 14.dp,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Completed steps show an image, and every other state shows its level
                        // number in a ring that is faded to 0.4 alpha when locked.
                        if (step.state == ExposureState.COMPLETED) {
                            AssetImage(R.drawable.step_done, "Completado", Modifier.size(40.dp))
                        } else {
                            Box(
                                Modifier.size(40.dp).clip(BririLiaShapes.circle).border(2.dp, BririLiaColors.Lavender.copy(alpha = if (locked) 0.4f else 0.9f), BririLiaShapes.circle),
                                contentAlignment = Alignment.Center,
                            ) { Text("${step.level}", style = BririLiaTextStyles.cardTitle, color = BririLiaColors.Pale) }
                        }
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            // A locked title is dimmed to 0.6 alpha, while the subtitle keeps full
                            // colour in every state.
                            Text(step.title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.Pale.copy(alpha = if (locked) 0.6f else 1f))
                            Text(step.subtitle, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.Lavender)
                        }
                        Pill(text = stateLabel(step.state))
                    }
                }
            }
        }
    }
}

/**
 * Without an else branch, this when must cover every ExposureState value, so a new state will not
 * compile until it gets a label here.
 */
private fun stateLabel(state: ExposureState): String = when (state) {
    ExposureState.COMPLETED -> "Completado"
    ExposureState.ACTIVE -> "Actual"
    ExposureState.AVAILABLE -> "Disponible"
    ExposureState.LOCKED -> "Bloqueado"
}

/** Detalle de paso de exposición. */
@Composable
fun ExposureStepScreen(level: Int, navigator: Navigator) {
    val container = LocalAppContainer.current
    val vm: ExposureViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                ExposureViewModel(container.exposure, container.activities)
            }
        },
    )
    val steps by vm.steps.collectAsStateWithLifecycle()
    // The step stays null until the list contains this level, whether it has not loaded yet or no
    // step has that level.
    val step = steps.find { it.level == level }
    // Both values use rememberSaveable, so edits and the loaded flag survive configuration
    // changes.
    var notes by rememberSaveable { mutableStateOf("") }
    var notesLoaded by rememberSaveable { mutableStateOf(false) }

    // Load the saved notes only once so that user edits are not overwritten.
    LaunchedEffect(step?.notes) {
        // The effect is keyed on the saved notes, so it runs again when they change, but once the
        // flag is set it never replaces the text being edited.
        if (!notesLoaded && step != null) {
            notes = step.notes.orEmpty()
            notesLoaded = true
        }
    }
    // The Unit key runs open only once while this screen stays in the composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.open(level) }
    LaunchedEffect(Unit) {
        // The collector receives completion events and uses the navigator for them; collection is
        // cancelled when the screen leaves the composition.
        vm.completed.collect(ExposureStepAchievementCollector(navigator))
    }
    LaunchedEffect(Unit) {
        // Pause events are handled the same way; both pause buttons below emit through this flow.
        vm.paused.collect(ExposureStepBackCollector(navigator))
    }

    PsicoScreen(
        title = "Nivel $level · En práctica",
        topBar = { PsicoTopBar(onBack = navigator::back, trailing = { ProfileButton { navigator.tab(MainTab.PROFILE) } }) },
    ) {
        // Until the step is found, the screen shows only its top bar and title.
        if (step == null) return@PsicoScreen
        // Progress is computed over all steps, not just this level, so it matches the percentage
        // on the route screen.
        val progress = ExposureRepository.progress(steps)
        Text("Nivel $level · En práctica", style = BririLiaTextStyles.section, color = BririLiaColors.Pale)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SegmentedProgress(progress / 100f, Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Text("$progress%", style = BririLiaTextStyles.body, color = BririLiaColors.Pale)
        }
        Spacer(Modifier.height(14.dp))
        Text("PASO ACTUAL", style = BririLiaTextStyles.overline, color = BririLiaColors.VioletText)
        Text(step.title, style = BririLiaTextStyles.title, color = BririLiaColors.Pale)
        Spacer(Modifier.height(6.dp))
        Text("No necesitas hacerlo perfecto. Solo prueba algo que se sienta posible hoy.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.Lavender)
        // The content lambda runs in a column scope, which is what allows this horizontal align.
        AssetImage(R.drawable.mascot_ring_waving, null, Modifier.height(150.dp).align(Alignment.CenterHorizontally))
        Column(
            Modifier.fillMaxWidth().clip(BririLiaShapes.largeCard).background(BririLiaColors.Plum.copy(alpha = 0.3f)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("PRUEBA ESTO", style = BririLiaTextStyles.overline, color = BririLiaColors.Lavender)
            Text(step.prompt, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.Pale)
            Text(
                step.example,
                style = BririLiaTextStyles.body,
                color = BririLiaColors.Pale,
                modifier = Modifier.fillMaxWidth().clip(BririLiaShapes.tile).background(BririLiaColors.Plum.copy(alpha = 0.4f)).padding(12.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().clip(BririLiaShapes.field).background(BririLiaColors.CardFill).padding(14.dp)) {
            // The hint is drawn in the same Box beneath the text field and shows only while the
            // notes are empty.
            if (notes.isEmpty()) Text("Notas opcionales: ¿cómo te fue? (solo en tu teléfono)", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.Lavender)
            BasicTextField(
                value = notes,
                onValueChange = { notes = it.take(500) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).semantics { contentDescription = "Notas del paso" },
                textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.Pale),
                cursorBrush = SolidColor(BririLiaColors.Violet),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons pass the current notes to the same pause call, so they behave
            // identically apart from their labels.
            SecondaryButton("Pausar", onClick = { vm.pause(level, notes) }, modifier = Modifier.weight(1f), color = BririLiaColors.Pale)
            SecondaryButton("Terminar por hoy", onClick = { vm.pause(level, notes) }, modifier = Modifier.weight(1f), color = BririLiaColors.Pale)
        }
        Spacer(Modifier.height(10.dp))
        // A step that already has a completion time gets the repetition wording, but both labels
        // call complete with the same level and notes.
        PrimaryButton(
            if (step.completedAt != null) "Marcar repetición como hecha" else "Marcar paso como hecho",
            onClick = { vm.complete(level, notes) },
            showArrow = false,
        )
        Spacer(Modifier.height(10.dp))
        // The mode's wire value is passed as the chat route argument, so the chat screen gets this
        // support mode as text.
        SecondaryButton("Prepararlo con NeuroIA", onClick = { navigator.go(NeuroIaChat(NeuroIaMode.EXPOSURE_SUPPORT.wire)) }, color = BririLiaColors.Violet)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("★", style = BririLiaTextStyles.body, color = BririLiaColors.Violet)
            Spacer(Modifier.width(8.dp))
            Text("Tú decides el ritmo. Repetir también cuenta como avanzar.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.Pale)
        }
    }
}
