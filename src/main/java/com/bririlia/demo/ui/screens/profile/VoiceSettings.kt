/*
 * Builds the voice section of the profile screen. It creates one SpeechSynthesizer for as long as
 * the section is shown, gives it the voice and rate stored in AppPreferences, and chooses among
 * three layouts based on the engine state and the list of installed voices. Every choice the user
 * makes is written through SettingsRepository in a coroutine, while the radio selection is read
 * only from prefs, so a choice appears once prefs hold the stored value. Both install links use
 * open, which tries the install-voices intent first and falls back to the voice settings intent.
 */
package com.bririlia.demo.ui.screens.profile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.local.preferences.AppPreferences
import com.bririlia.demo.data.repository.SettingsRepository
import com.bririlia.demo.feature.speech.SpeechSynthesizer
import com.bririlia.demo.feature.speech.SynthesisState
import com.bririlia.demo.ui.components.LinkText
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.SecondaryButton

/**
 * Each pair is a label and a speech rate. A rate counts as selected only when it equals
 * prefs.ttsRate exactly as a float, so a stored rate that is not in this list, such as 1.0f,
 * leaves all three radios unselected.
 */
private val SPEEDS = listOf("Más lenta" to 0.80f, "Normal" to 0.95f, "Más rápida" to 1.10f)

/**
 * "Voz de NeuroIA" section of the profile: the Spanish voices installed on the device,
 * the reading speed, a preview, and a link to the system settings for installing more.
 * The voice quality always depends on the system voices; this screen only selects among
 * them, it cannot create a more natural one.
 */
@Composable
fun VoiceSettings(
    prefs: AppPreferences,
    settings: SettingsRepository,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps a single engine across recompositions, so the voice list and any speech in
    // progress are not rebuilt each frame.
    val synthesizer = remember { SpeechSynthesizer(context) }
    // The key never changes because the synthesizer is remembered, so shutdown runs only when this
    // section leaves the composition.
    DisposableEffect(synthesizer) { onDispose { synthesizer.shutdown() } }
    val state by synthesizer.state.collectAsStateWithLifecycle()

    // Keep the engine aligned with what Settings persisted (and re-apply on changes).
    LaunchedEffect(prefs.ttsVoice, prefs.ttsRate) {
        synthesizer.setPreferences(prefs.ttsVoice, prefs.ttsRate)
    }

    // Used as the key for options below, so the voice list is queried again when the engine
    // finishes starting up.
    val initializing = state is SynthesisState.Initializing
    // Recomputed when the engine enters or leaves initialization.
    val options = remember(initializing) { synthesizer.voiceOptions() }
    val savedVoice = prefs.ttsVoice
    // This is null when nothing is saved or when the saved name is not among the current options.
    // For example, a saved voice that was later uninstalled falls back to showing "Automática" as
    // selected, while the stored value itself stays unchanged.
    val selectedVoice = savedVoice?.takeIf { name -> options.any { it.name == name } }

    PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        Text("Voz de NeuroIA", style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
        Spacer(Modifier.height(4.dp))
        Text(
            text = "NeuroIA lee con las voces en español instaladas en tu teléfono. Lo natural que " +
                "suene depende de esas voces: aquí eliges la que prefieras y su velocidad, y puedes " +
                "escucharla antes.",
            style = BririLiaTextStyles.bodySmall,
            color = BririLiaColors.lavender,
        )
        Spacer(Modifier.height(10.dp))

        // The branches are checked in order: initialization wins first, then a missing engine or
        // an empty voice list shows the install prompt, and only the remaining case shows the
        // chooser.
        when {
            state is SynthesisState.Initializing -> Text(
                text = "Preparando las voces del teléfono…",
                style = BririLiaTextStyles.bodySmall,
                color = BririLiaColors.pale,
            )
            // An engine that is ready but has no Spanish voices also ends up here, because
            // options.isEmpty() is checked alongside Unavailable.
            state is SynthesisState.Unavailable || options.isEmpty() -> {
                Text(
                    text = "Tu teléfono no tiene una voz en español disponible para leer en voz alta. " +
                        "Puedes instalar una desde los ajustes de voz de Android; mientras tanto, las " +
                        "respuestas de NeuroIA siguen disponibles como texto.",
                    style = BririLiaTextStyles.bodySmall,
                    color = BririLiaColors.pale,
                )
                Spacer(Modifier.height(10.dp))
                // This passes the same pair of intents as the link at the bottom of the chooser,
                // so both entry points behave the same way.
                SecondaryButton(
                    text = "Instalar voces",
                    onClick = {
                        open(context, SpeechSynthesizer.installVoicesIntent(), SpeechSynthesizer.voiceSettingsIntent())
                    },
                    color = BririLiaColors.violet,
                )
            }
            else -> {
                // Automatic first: no saved voice, the engine chooses.
                VoiceChoice(
                    title = "Automática (recomendada)",
                    note = "La más natural disponible sin usar internet.",
                    selected = selectedVoice == null,
                    onSelect = { scope.launch { settings.setTtsVoice(null) } },
                )
                // Rows are matched by option.name against the saved voice, while option.label is
                // only the text shown. Only voices with needsNetwork get a note, which warns that
                // answer text is sent to the phone's voice service.
                options.forEach { option ->
                    VoiceChoice(
                        title = option.label,
                        note = if (option.needsNetwork) {
                            "Usa internet: el texto de las respuestas se envía al servicio de voz de tu teléfono."
                        } else {
                            null
                        },
                        selected = selectedVoice == option.name,
                        onSelect = { scope.launch { settings.setTtsVoice(option.name) } },
                    )
                }

                Spacer(Modifier.height(10.dp))
                Text("Velocidad", style = BririLiaTextStyles.label, color = BririLiaColors.lavender)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is destructured into the shown label and the rate that is
                    // persisted through setTtsRate.
                    SPEEDS.forEach { (label, value) ->
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .selectable(
                                    selected = prefs.ttsRate == value,
                                    role = Role.RadioButton,
                                    onClick = { scope.launch { settings.setTtsRate(value) } },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onClick set to null, the whole row's selectable handles the tap
                            // and the radio role, giving one touch target instead of two competing
                            // ones.
                            RadioButton(
                                selected = prefs.ttsRate == value,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = BririLiaColors.violet),
                            )
                            Text(label, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // This one slot switches between Stop and the sample button according to the
                // engine state, so both are never shown together.
                if (state is SynthesisState.Speaking) {
                    SecondaryButton(
                        text = "Detener",
                        onClick = { synthesizer.stop() },
                        color = BririLiaColors.violet,
                    )
                } else {
                    // The sample is spoken with the voice and rate most recently applied by the
                    // LaunchedEffect through setPreferences.
                    SecondaryButton(
                        text = "Escuchar muestra",
                        onClick = {
                            synthesizer.speak(
                                "Hola, soy NeuroIA. Estoy aquí para escucharte y acompañarte, a tu ritmo. " +
                                    "¿Cómo te sientes hoy?",
                            )
                        },
                        color = BririLiaColors.violet,
                    )
                }
                // This is shown beneath a working voice list too, so users can add voices even
                // when one is already available.
                LinkText(
                    text = "Instalar más voces",
                    onClick = {
                        open(context, SpeechSynthesizer.installVoicesIntent(), SpeechSynthesizer.voiceSettingsIntent())
                    },
                )
            }
        }
    }
}

/**
 * Draws one radio row with a title and an optional note. The entire row is the clickable,
 * radio-role element, and its selected state comes entirely from the caller.
 */
@Composable
private fun VoiceChoice(title: String, note: String?, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves tap handling and accessibility semantics to the parent row's
        // selectable.
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = BririLiaColors.violet),
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = BririLiaTextStyles.body, color = BririLiaColors.pale)
            // With a null note only the title is drawn, which is the case for voices that work
            // offline.
            if (note != null) {
                Text(note, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
            }
        }
    }
}

/** Launch an intent, falling back to a second one if the first can't be started. */
private fun open(context: Context, primary: Intent, fallback: Intent) {
    // A failure to start the primary intent, for example when no activity handles it, is caught
    // and the fallback is tried. If the fallback also fails, that error is swallowed too, and the
    // tap does nothing.
    runCatching { context.startActivity(primary) }
        .onFailure { runCatching { context.startActivity(fallback) } }
}
