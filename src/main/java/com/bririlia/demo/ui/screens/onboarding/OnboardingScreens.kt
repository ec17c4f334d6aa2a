/*
 * Composes the first-run screens: splash, landing, welcome, commitment, profile setup and mood
 * check-in. Each screen takes navigation callbacks and never navigates itself. Screens that save
 * data read the app container from LocalAppContainer and launch a helper in a scope from
 * rememberCoroutineScope, passing it the container and the caller's callback. Input state is kept
 * in rememberSaveable holders, so the checkbox, the typed name and the chosen mood survive
 * configuration changes. SplashScreen reads stored preferences and profile state once to tell its
 * caller where to go next.
 */
package com.bririlia.demo.ui.screens.onboarding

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.BackgroundStyle
import com.bririlia.demo.ui.components.LinkText
import com.bririlia.demo.ui.components.PagerDots
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.BririLiaBackground
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.SecondaryButton
import com.bririlia.demo.ui.components.SegmentedProgress
import com.bririlia.demo.ui.navigation.LocalAppContainer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ---- Splash ----

@Composable
fun SplashScreen(onReady: (onboardingDone: Boolean, isSignedIn: Boolean) -> Unit) {
    // Read during composition; the effect below captures this value and reads the settings and
    // profile from it.
    val container = LocalAppContainer.current
    // Draws the background with the logo and caption while the effect runs.
    BririLiaBackground(style = BackgroundStyle.TopGlow, content = ComposableSingletonsOnboardingScreens.splashContent)
    // Keyed on Unit, so the block runs once when the splash enters composition and is not
    // restarted by recomposition; leaving composition cancels it.
    LaunchedEffect(Unit) {
        // A failed seed does not block startup.
        try { container.exposure.ensureSeeded() } catch (e: CancellationException) { throw e } catch (e: Exception) { }
        // CancellationException is rethrown in both catches so that leaving the splash still
        // cancels the effect. Any other failure while reading preferences counts as onboarding not
        // done. first() takes only the current stored value and then stops collecting.
        val done = try { container.settings.preferences.first().hasCompletedOnboarding } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
        // Both flags are reported in one call. The signed-in flag is the negation of isAnonymous,
        // so an anonymous profile gives false. If the effect is cancelled before this point,
        // onReady is not called.
        onReady(done, !container.profile.isAnonymous)
    }
}

// ---- Landing ----

@Composable
fun LandingScreen(onStart: () -> Unit, onAccount: () -> Unit, onStaff: () -> Unit = {}) {
    // Stateless: all three actions are forwarded callbacks. onStaff defaults to a no-op, so
    // callers without a staff route can leave it out. The dots mark the first of three pages.
    PsicoScreen(title = "Psico Care · Tu bienestar importa", bottomBar = {
        PrimaryButton("Comenzar", onStart)
        Spacer(Modifier.height(12.dp))
        SecondaryButton("Iniciar sesión o crear cuenta", onAccount, color = BririLiaColors.violet)
        LinkText("Acceso de administradores y psicólogos", onStaff)
        Spacer(Modifier.height(16.dp))
        PagerDots(count = 3, selected = 0, modifier = Modifier.align(Alignment.CenterHorizontally))
    }, content = ComposableSingletonsOnboardingScreens.landingContent)
}

// ---- Welcome ----

@Composable
fun WelcomeScreen(onNext: () -> Unit, onSkip: () -> Unit) {
    // Skip and Next are separate callbacks, so the caller can route them to different places. The
    // dots show the first of four pages.
    PsicoScreen(
        title = "Bienvenido a Psico Care",
        background = BackgroundStyle.TopGlow,
        topBar = {
            Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                AssetImage(R.drawable.brand_logo_wordmark, contentDescription = "Psico Care", modifier = Modifier.width(96.dp).align(Alignment.Center))
                LinkText("Saltar", onSkip, modifier = Modifier.align(Alignment.CenterEnd), color = BririLiaColors.pale)
            }
        },
        bottomBar = {
            PagerDots(count = 4, selected = 0, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(14.dp))
            PrimaryButton("Siguiente", onNext)
        },
        content = ComposableSingletonsOnboardingScreens.welcomeContent,
    )
}

// ---- Commitment ----

@Composable
fun CommitmentScreen(onBack: () -> Unit, onAccepted: () -> Unit, onOpenLegal: () -> Unit) {
    val container = LocalAppContainer.current
    // The scope is tied to this screen's composition, so a save still running when the user
    // navigates away is cancelled.
    val scope = rememberCoroutineScope()
    // Starts unchecked and survives rotation. The Comenzar button is enabled only while this is
    // true, so acceptCommitment can be launched only after the box is ticked.
    val checked = rememberSaveable { mutableStateOf(false) }

    PsicoScreen(
        title = "Nuestro compromiso",
        topBar = { PsicoTopBar(onBack = onBack, showLogo = true) },
        bottomBar = { PrimaryButton("Comenzar", onClick = { scope.launch { acceptCommitment(container, onAccepted) } }, enabled = checked.value) },
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text column the width left after the fixed 96dp mascot, so long
            // copy wraps instead of pushing the image aside.
            Column(modifier = Modifier.weight(1f)) {
                Text("NUESTRO COMPROMISO", style = BririLiaTextStyles.overline, color = BririLiaColors.violetText)
                Spacer(Modifier.height(6.dp))
                Text(
                    buildAnnotatedString {
                        // Only the middle span is recolored; the text around it takes the color
                        // passed to Text.
                        append("Una IA "); withStyle(SpanStyle(color = BririLiaColors.violet)) { append("con límites") }; append(", para tu bienestar")
                    },
                    style = BririLiaTextStyles.title, color = BririLiaColors.pale,
                )
                Spacer(Modifier.height(8.dp))
                Text("Psico Care no reemplaza a un profesional de la salud mental, pero sabe cuándo es momento de darte un paso más.",
                    style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
            }
            // aspectRatio derives the height from the 96dp width: 96 / 0.6641975 ≈ 144.5dp. A null
            // contentDescription marks the image as decorative.
            AssetImage(R.drawable.mascot_yarn_standing, modifier = Modifier.width(96.dp).aspectRatio(0.6641975f), contentDescription = null)
        }

        Spacer(Modifier.height(18.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            FeatureCard(R.drawable.badge_brain, "Acompaña, no diagnostica", "Te escucha, orienta y detecta señales de riesgo, pero no emite diagnósticos.")
            FeatureCard(R.drawable.badge_person, "Te conecta con profesionales", "Cuando lo necesitas, te guía hacia ayuda humana confiable.")
            FeatureCard(R.drawable.badge_lock, "Tu privacidad importa", "Tu diario se queda en tu teléfono. Tus conversaciones solo se guardan en tu cuenta, si tienes una, y puedes borrarlas.")
        }

        Spacer(Modifier.height(18.dp))
        // The whole row, label included, is one toggleable target with checkbox semantics, so
        // tapping the text also flips the state. The Box below only draws the box.
        Row(
            Modifier.fillMaxWidth()
                .toggleable(value = checked.value, role = Role.Checkbox, onValueChange = { checked.value = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When checked, the box is filled violet and shows a check mark; when unchecked, it
            // shows only the violet border over the card fill. clip and border use the same tile
            // shape, so the fill and the outline line up.
            Box(
                Modifier.size(28.dp).clip(BririLiaShapes.tile)
                    .background(if (checked.value) BririLiaColors.violet else BririLiaColors.cardFill)
                    .border(1.5.dp, BririLiaColors.violet, BririLiaShapes.tile),
                contentAlignment = Alignment.Center,
            ) { if (checked.value) Text("✓", color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle) }
            Spacer(Modifier.width(12.dp))
            Text("Entiendo y acepto los términos de uso y la política de privacidad.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
        }
        // Opening the legal text is a separate callback and leaves the checkbox as it is.
        LinkText("Leer términos y política de privacidad", onClick = onOpenLegal, modifier = Modifier.padding(start = 32.dp))
    }
}

/**
 * Renders one entry of the commitment list: a decorative 48dp badge, loaded by drawable id, next
 * to a title above a body text. It is internal, so other files in the module can reuse it.
 */
@Composable
internal fun FeatureCard(badge: Int, title: String, body: String) {
    PsicoCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AssetImage(badge, modifier = Modifier.size(48.dp), contentDescription = null)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
                Spacer(Modifier.height(2.dp))
                Text(body, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
            }
        }
    }
}

// ---- Profile setup (1/2): display name only ----

@Composable
fun ProfileSetupScreen(onBack: () -> Unit, onContinue: () -> Unit, onOpenLegal: () -> Unit) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // The name starts empty. saveProfileSetup receives the state holder rather than the string, so
    // it reads whatever value is current when the coroutine runs.
    val name = rememberSaveable { mutableStateOf("") }

    // Unlike the mood screen, no enabled condition is passed to Continuar, so continuing does not
    // depend on a non-empty name.
    PsicoScreen(
        title = "Crea tu perfil",
        topBar = { PsicoTopBar(onBack = onBack) },
        bottomBar = {
            PrimaryButton("Continuar", onClick = { scope.launch { saveProfileSetup(container, onContinue, name) } })
            Spacer(Modifier.height(12.dp))
            Text("Al continuar, aceptas nuestros", modifier = Modifier.align(Alignment.CenterHorizontally), style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
            LinkText("Términos y Condiciones.", onOpenLegal, modifier = Modifier.align(Alignment.CenterHorizontally))
        },
    ) {
        Spacer(Modifier.height(8.dp))
        // Fills half of two segments for step one; the mood screen fills it to 1f when it is
        // opened from onboarding.
        SegmentedProgress(0.5f, segments = 2)
        Spacer(Modifier.height(18.dp))
        Text("PASO 1 DE 2", style = BririLiaTextStyles.overline, color = BririLiaColors.violetText)
        Spacer(Modifier.height(4.dp))
        Text("Crea tu perfil", style = BririLiaTextStyles.title, color = BririLiaColors.pale)
        Spacer(Modifier.height(6.dp))
        Text("Un espacio seguro, solo para ti.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.lavender)
        Spacer(Modifier.height(20.dp))

        Row(
            Modifier.fillMaxWidth().clip(BririLiaShapes.field).background(BririLiaColors.cardFill)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AssetImage(R.drawable.nav_profile, contentDescription = null, modifier = Modifier.size(width = 20.dp, height = 22.dp))
            Spacer(Modifier.width(14.dp))
            // The placeholder sits in the same Box as the field and is drawn only while the name
            // is empty, because BasicTextField has no placeholder parameter.
            Box(modifier = Modifier.weight(1f)) {
                if (name.value.isEmpty()) Text("¿Cómo quieres que te llamemos?", style = BririLiaTextStyles.body, color = BririLiaColors.lavender)
                // take(40) cuts typed or pasted text to its first 40 characters instead of
                // rejecting it. The semantics description labels the field for screen readers,
                // since the placeholder is a separate Text.
                BasicTextField(
                    value = name.value, onValueChange = { name.value = it.take(40) },
                    singleLine = true, textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
                    cursorBrush = SolidColor(BririLiaColors.violet),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Nombre o apodo" },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Tu nombre o apodo es opcional y se guarda solo en este teléfono.", style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)

        Spacer(Modifier.height(24.dp))
        // align is available because the content slot has column scope; the mascot is decorative.
        AssetImage(R.drawable.mascot_ring_waving, contentDescription = null, modifier = Modifier.height(170.dp).align(Alignment.CenterHorizontally))
    }
}

// ---- Mood check-in ----
// fromOnboarding shows the onboarding step progress above the mood grid.

@Composable
fun MoodCheckInScreen(fromOnboarding: Boolean, onBack: () -> Unit, onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Holds either a Mood enum name from a tile or the trimmed custom label from the dialog; null
    // means nothing is chosen and keeps Continuar disabled. Storing strings lets one saveable slot
    // hold both kinds.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    var customMood by rememberSaveable { mutableStateOf("") }   // the "Otra emoción" card's label; blank until dialog confirms
    // Plain remember: the open flag is not saved, so the dialog closes after a configuration
    // change while customMood and selected are kept.
    var showOtherDialog by remember { mutableStateOf(false) }

    PsicoScreen(
        title = "¿Cómo te sientes hoy?",
        topBar = { PsicoTopBar(onBack = onBack) },
        bottomBar = {
            PrimaryButton("Continuar", onClick = {
                // Stores the tile name or custom label as the last mood.
                scope.launch { saveMoodCheckIn(fromOnboarding, container, onDone, selected) }
            }, enabled = selected.value != null)
        },
    ) {
        // Both segments are filled here, compared with 0.5f on the profile step, which marks step
        // two of two.
        if (fromOnboarding) { SegmentedProgress(1f, segments = 2); Spacer(Modifier.height(18.dp)) }
        Text("¿Cómo te sientes hoy?", style = BririLiaTextStyles.title, color = BririLiaColors.pale, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Text("No hay respuestas incorrectas.\nEsto nos ayuda a acompañarte mejor.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.lavender, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(20.dp))

        // chunked(3) splits the moods into rows of at most three, and each tile has weight(1f) in
        // its row. For example, seven entries give rows of 3, 3 and 1, and the single tile spans
        // the full width.
        Mood.entries.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { m ->
                    MoodTile(
                        mood = m,
                        selected = selected.value == m.name,
                        modifier = Modifier.weight(1f),
                        onClick = { selected.value = m.name },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(6.dp))
        PsicoCard(
            modifier = Modifier.fillMaxWidth(0.75f).align(Alignment.CenterHorizontally),
            selected = selected.value != null && Mood.fromName(selected.value!!) == null,
            onClick = { showOtherDialog = true },
            shape = BririLiaShapes.card,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(30.dp).clip(BririLiaShapes.circle).border(1.5.dp, BririLiaColors.lavender, BririLiaShapes.circle),
                    contentAlignment = Alignment.Center,
                ) { Text("+", style = BririLiaTextStyles.section, color = BririLiaColors.lavender) }
                Spacer(Modifier.width(14.dp))
                // ifBlank shows the default label until a non-blank custom mood has been saved.
                Text(customMood.ifBlank { "Otra emoción" }, style = BririLiaTextStyles.body, color = BririLiaColors.pale)
            }
        }
    }

    if (showOtherDialog) {
        // The draft is seeded from the last confirmed label each time the dialog enters
        // composition. Cancelling or dismissing discards the draft and leaves customMood and
        // selected unchanged.
        var input by remember { mutableStateOf(customMood) }
        // Guardar is enabled only for non-blank input, and the saved label is trimmed, so " calma
        // " is stored as "calma". A trimmed non-blank string is never empty, so the card's ifBlank
        // fallback does not come back after saving.
        AlertDialog(
            onDismissRequest = { showOtherDialog = false },
            confirmButton = { TextButton(
                onClick = {
                    customMood = input.trim()
                    selected.value = customMood   // non-null → Continue enables
                    showOtherDialog = false
                },
                enabled = input.isNotBlank(),
            ) { Text("Guardar") } },
            dismissButton = { TextButton(onClick = { showOtherDialog = false }) { Text("Cancelar") } },
            title = { Text("Otra emoción") },
            text = {
                BasicTextField(
                    value = input, onValueChange = { input = it.take(40) }, singleLine = true,
                    textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
                    cursorBrush = SolidColor(BririLiaColors.violet),
                    modifier = Modifier.fillMaxWidth().clip(BririLiaShapes.field).background(BririLiaColors.cardFill).padding(14.dp)
                        .semantics { contentDescription = "¿Cómo la llamarías?" },
                )
            },
            containerColor = BririLiaColors.cardSolid,
        )
    }
}

/**
 * Draws one mood tile with radio-button semantics. The caller supplies the selected state, so the
 * tile only reports clicks. compact shrinks the face from 62dp to 44dp and reduces the vertical
 * padding and spacing.
 */
@Composable
fun MoodTile(mood: Mood, selected: Boolean, modifier: Modifier = Modifier, compact: Boolean = false, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(BririLiaShapes.card)
            .background(if (selected) BririLiaColors.lavender.copy(alpha = 0.42f) else BririLiaColors.cardFill)
            .then(if (selected) Modifier.border(1.5.dp, BririLiaColors.pale, BririLiaShapes.card) else Modifier)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 6.dp, vertical = if (compact) 10.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The face drawable comes from the Mood entry and is decorative; the label below carries
        // the meaning for screen readers.
        AssetImage(mood.face, modifier = Modifier.size(if (compact) 44.dp else 62.dp), contentDescription = null)
        Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
        Text(mood.label, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale, textAlign = TextAlign.Center)
    }
}
