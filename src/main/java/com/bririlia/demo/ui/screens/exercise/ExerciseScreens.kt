/*
 * Runs a guided breathing session, records it, collects optional feedback, then shows a
 * celebration screen. BreathingScreen steps through the BreathPhase entries CYCLES times while a
 * circle animates. It then stores a BREATHING activity through the app container and navigates to
 * ActivityCompleted with the returned id and the type name. ActivityCompletedScreen turns that
 * name back into an ActivityType and attaches the chosen feeling and comment to the same id. For
 * breathing, it continues to AchievementScreen, whose buttons lead to other tabs or home.
 * `running` and `cycle` survive configuration changes through rememberSaveable, while the phase,
 * countdown and circle scale are only remembered.
 */
package com.bririlia.demo.ui.screens.exercise

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ActivityType
import com.bririlia.demo.core.model.Feeling
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.BackgroundStyle
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.ProfileButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.navigation.Achievement
import com.bririlia.demo.ui.navigation.ActivityCompleted
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.LocalAppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of complete inhale, hold and exhale passes before the session is recorded. The on-screen
 * "ciclo X de CYCLES" text also uses it.
 */
private const val CYCLES = 5

/** Ejercicio de respiración guiada en ciclos de inhalar, sostener y exhalar. */
@Composable
fun BreathingScreen(navigator: Navigator) {
    // Gives access to the activities store used to record the finished session.
    val container = LocalAppContainer.current
    // Keys the LaunchedEffect below. Setting it to true starts or resumes the session, and setting
    // it to false cancels the running effect.
    var running by rememberSaveable { mutableStateOf(false) }
    // Only remembered, not saved, so after recreation these return to INHALE and its seconds. They
    // are shown only while running, and the loop overwrites them as soon as it resumes.
    var phase by remember { mutableStateOf(BreathPhase.INHALE) }
    var secondsLeft by remember { mutableIntStateOf(BreathPhase.INHALE.seconds) }
    // One-based cycle counter. It advances only after a full pass through every phase, so pausing
    // mid-cycle keeps the same number.
    var cycle by rememberSaveable { mutableIntStateOf(1) }
    // Starts at 0.62, the same scale EXHALE returns to, so the circle rests small before the first
    // inhale.
    val circleScale = remember { Animatable(0.62f) }

    // Cancelling this coroutine also cancels the child animations launched inside it. On pause the
    // circle therefore freezes at whatever scale it had reached.
    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        // Runs CYCLES full passes; a paused run keeps its cycle, which the bottom bar reads as
        // "already started" and labels "Continuar".
        while (cycle <= CYCLES) {
            // Each pass restarts from the first entry. Pausing during EXHALE of cycle 3 and
            // resuming replays cycle 3 from INHALE.
            for (p in BreathPhase.entries) {
                phase = p
                // INHALE and HOLD both target full size, so the circle grows and then stays large,
                // and EXHALE shrinks it back to the resting 0.62.
                val target = when (p) {
                    BreathPhase.INHALE, BreathPhase.HOLD -> 1f
                    BreathPhase.EXHALE -> 0.62f
                }
                // Launched as a child so the countdown below runs at the same time. The tween
                // lasts the phase's own seconds, so the animation and the countdown finish
                // together.
                launch { circleScale.animateTo(target, tween(durationMillis = p.seconds * 1000)) }
                // Shows each remaining second for one second. A 4-second phase displays 4, 3, 2, 1
                // and takes about 4000 ms, and a phase of 0 seconds skips the loop.
                for (s in p.seconds downTo 1) { secondsLeft = s; delay(1000) }
            }
            cycle += 1
        }
        // Reached only after all cycles finish without a pause, so each completed session produces
        // one record, whose id is handed to the next screen.
        val id = container.activities.record(ActivityType.BREATHING)
        // Stopped only after the record, since a change of running cancels this effect; the
        // cycle starts over, so a finished run is not continued into a second record.
        cycle = 1
        running = false
        // Still runs after `running = false`, because cancellation takes effect only at the next
        // suspension point and none follows. The type travels as the string "BREATHING", which the
        // next screen parses.
        navigator.go(ActivityCompleted(id, "BREATHING"))
    }

    // The bottom bar pauses while running and otherwise starts or resumes. A pause during cycle 1
    // still shows "Comenzar", because the label only checks whether cycle is above 1.
    PsicoScreen(
        title = "Ejercicio de respiración",
        topBar = { PsicoTopBar(onBack = navigator::back, trailing = { ProfileButton { navigator.tab(MainTab.PROFILE) } }) },
        bottomBar = {
            if (running) SecondaryButton("Pausar", { running = false }, color = BririLiaColors.Lavender)
            else PrimaryButton(if (cycle > 1) "Continuar" else "Comenzar", { running = true })
        },
    ) {
        Text("HERRAMIENTA", color = BririLiaColors.VioletText, style = BririLiaTextStyles.overline)
        Spacer(Modifier.height(6.dp))
        Text("Ejercicio de respiración", style = BririLiaTextStyles.title, color = BririLiaColors.Pale)
        Spacer(Modifier.height(4.dp))
        Text("Un momento de calma para ti.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.Lavender)

        Spacer(Modifier.height(16.dp))
        // Square box whose height follows the available width.
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
            // Halo radial, disco de fondo con contorno fino y círculo central que escala con la respiración.
            Canvas(Modifier.fillMaxSize(fraction = 0.92f)) {
                // Radius of the largest circle that fits the canvas, which fills 92 % of the box.
                val r = size.minDimension / 2f
                drawCircle(Brush.radialGradient(listOf(BririLiaColors.Violet.copy(alpha = 0.55f), BririLiaColors.Ground.copy(alpha = 0f))), radius = r)
                drawCircle(BririLiaColors.Ground, radius = r * 0.82f)
                drawCircle(BririLiaColors.Lavender.copy(alpha = 0.25f), radius = r * 0.82f, style = Stroke(width = 1.dp.toPx()))
                // Reading circleScale.value here redraws every animation frame. The radius runs
                // from 0.66 × 0.62 ≈ 0.41 r at rest to 0.66 r at full size, always inside the 0.82
                // r disc.
                drawCircle(Brush.radialGradient(listOf(BririLiaColors.Violet, BririLiaColors.Ground)), radius = r * 0.66f * circleScale.value)
            }
            // A polite live region makes accessibility services announce the changing phase and
            // countdown.
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                // When not running, a fixed "Inhala" / "4 segundos" hint is shown, even if the
                // session was paused in another phase.
                Text(if (running) phase.label else "Inhala", style = BririLiaTextStyles.title, color = BririLiaColors.Pale)
                Text(
                    if (running) "$secondsLeft segundos · ciclo $cycle de $CYCLES" else "4 segundos",
                    style = BririLiaTextStyles.bodySmall,
                    color = BririLiaColors.Pale,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Text("Sigue el círculo; sube mientras inhalas y baja cuando exhales.", style = BririLiaTextStyles.body)
        }
        Spacer(Modifier.height(10.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Text(
                "El recorrido dura un minuto. Puedes pausar y continuar cuando quieras.",
                style = BririLiaTextStyles.body.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** Pantalla de actividad completada, con sentimiento y comentario opcionales. */
@Composable
fun ActivityCompletedScreen(activityId: Long, type: String, navigator: Navigator) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // An unknown type name falls back to BREATHING, so the screen still renders, and Continue then
    // leads to the achievement screen.
    val activityType = ActivityType.fromName(type) ?: ActivityType.BREATHING
    // Holds the Feeling's enum name as a String so it can be saved. Null means nothing is
    // selected.
    var feeling by rememberSaveable { mutableStateOf<String?>(null) }
    var comment by rememberSaveable { mutableStateOf("") }

    PsicoScreen(
        title = "Actividad completada",
        background = BackgroundStyle.TopGlow,
        topBar = {
            PsicoTopBar(
                onBack = { navigator.home() },
                backIcon = R.drawable.ui_btn_close,
                backLabel = "Cerrar",
                trailing = {
                    ProfileButton { navigator.tab(MainTab.PROFILE) }
                },
            )
        },
        bottomBar = {
            PrimaryButton("Continuar", {
                scope.launch {
                    // runCatching turns a name that valueOf cannot match into null instead of an
                    // exception. No selection also yields null.
                    val newFeeling = runCatching { feeling?.let { Feeling.valueOf(it) } }.getOrNull()
                    // The comment is cut to 300 characters again and stored as null when empty or
                    // only whitespace. Other text is kept untrimmed.
                    container.activities.attachFeedback(activityId, newFeeling, comment.take(300).ifBlank { null })
                    // Navigation waits until attachFeedback returns. This scope is tied to the
                    // composition, so leaving the screen first cancels it. Only BREATHING
                    // continues to the achievement screen, and every other type goes home.
                    if (activityType == ActivityType.BREATHING) navigator.go(Achievement(activityType.name)) else navigator.home()
                }
            })
        },
    ) {
        // The fixed aspect ratio ties the image's height to 85 % of the width.
        AssetImage(
            R.drawable.mascot_pair_celebrate,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(0.85f).aspectRatio(1.9024943f).align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(8.dp))
        Text("¡Actividad completada!", style = BririLiaTextStyles.display, color = BririLiaColors.Pale, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Text("Hoy diste un paso más hacia tu bienestar.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.Pale, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(14.dp))
        PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetImage(R.drawable.tile_lungs, contentDescription = null, modifier = Modifier.size(48.dp))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(activityType.label, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.Pale)
                    Text("Completada y guardada en tu progreso.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.Lavender)
                }
                AssetImage(R.drawable.step_done, contentDescription = "Completada", modifier = Modifier.size(36.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("¿Cómo te sientes ahora?", color = BririLiaColors.Pale, style = BririLiaTextStyles.section)
        Spacer(Modifier.height(10.dp))
        // Una tarjeta seleccionable por sentimiento: cara con su etiqueta debajo; resalta al elegirla
        // y se deselecciona al pulsarla de nuevo.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One card per Feeling entry, each given an equal share of the row through weight(1f).
            Feeling.entries.forEach { f ->
                val selected = feeling == f.name
                Column(
                    Modifier
                        .weight(1f)
                        .clip(BririLiaShapes.card)
                        .background(if (selected) BririLiaColors.Lavender.copy(alpha = 0.42f) else BririLiaColors.CardFill)
                        .selectable(selected = selected, role = Role.RadioButton) { feeling = if (selected) null else f.name }
                        .padding(horizontal = 2.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AssetImage(f.face, contentDescription = null, modifier = Modifier.size(38.dp))
                    Spacer(Modifier.height(6.dp))
                    Text(f.label, style = BririLiaTextStyles.label, color = BririLiaColors.Pale, textAlign = TextAlign.Center)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Campo de comentario opcional (máximo 300 caracteres) con icono de lápiz.
        Row(
            Modifier.fillMaxWidth().clip(BririLiaShapes.largeCard).background(BririLiaColors.Violet.copy(alpha = 0.22f)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetImage(R.drawable.tool_pencil, contentDescription = null, modifier = Modifier.size(30.dp))
            Spacer(Modifier.width(12.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder sits under the text field at the same corner and disappears once
                // any character is typed.
                if (comment.isEmpty()) Text("Escribe un breve comentario…", style = BririLiaTextStyles.body, color = BririLiaColors.Lavender)
                BasicTextField(
                    value = comment,
                    onValueChange = { comment = it.take(300) },
                    textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.Pale),
                    cursorBrush = SolidColor(BririLiaColors.Violet),
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Comentario opcional" },
                )
            }
        }
    }
}

/** Pantalla de logro tras completar una actividad. */
@Composable
fun AchievementScreen(type: String, navigator: Navigator) {
    // Back returns to the previous screen, while the bottom buttons jump to the tools, progress or
    // home destinations.
    PsicoScreen(
        title = "Lo lograste",
        topBar = { PsicoTopBar(onBack = navigator::back, trailing = { ProfileButton { navigator.tab(MainTab.PROFILE) } }) },
        bottomBar = {
            PrimaryButton("Continuar con otra actividad", { navigator.tab(MainTab.TOOLS) })
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Ver mi progreso", { navigator.tab(MainTab.PROGRESS) })
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Volver al inicio", { navigator.home() })
        },
    ) {
        Spacer(Modifier.height(10.dp))
        // Título un 20 % más grande que el estilo display.
        val achievementDisplay = BririLiaTextStyles.display.copy(fontSize = BririLiaTextStyles.display.fontSize * 1.2f)
        Text("¡Lo lograste!", style = achievementDisplay, color = BririLiaColors.Pale, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Text("Completaste la actividad de hoy.", style = BririLiaTextStyles.section, color = BririLiaColors.Pale, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(14.dp))
        AssetImage(
            R.drawable.mascot_pair_highfive,
            contentDescription = "Las mascotas chocan las manos",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6795919f),
        )

        Spacer(Modifier.height(14.dp))
        PsicoCard(Modifier.fillMaxWidth(), shape = BririLiaShapes.largeCard, padding = 20.dp) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                AssetImage(R.drawable.step_done, contentDescription = "Tachitas de logro", modifier = Modifier.size(44.dp))
                Spacer(Modifier.width(8.dp))
                AssetImage(R.drawable.reward_day, contentDescription = "Recompensa del día", modifier = Modifier.size(56.dp))
                Spacer(Modifier.width(8.dp))
                AssetImage(R.drawable.step_done, contentDescription = null, modifier = Modifier.size(44.dp))
            }
        }
        // An unknown type name gives an empty line instead of a label, and the line still keeps
        // its top padding.
        val activityType = ActivityType.fromName(type)
        Text(
            text = if (activityType == null) "" else "Actividad registrada: ${activityType.label}",
            style = BririLiaTextStyles.label,
            color = BririLiaColors.Lavender,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
        )
    }
}
