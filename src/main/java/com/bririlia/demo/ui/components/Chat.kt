/*
 * Builds the chat screen's Compose widgets: message bubbles, a pulsing "thinking" row, suggestion
 * chips, the text composer, and small status and note labels. ChatBubble takes one ChatMessage and
 * derives everything it shows from the message's role, status, origin and sources. Its optional
 * callbacks decide which action rows appear, and a null callback hides its control. Its one piece
 * of local state, whether the sources dialog is open, is keyed to the message id. ChatComposer is
 * fully controlled: the caller owns the text and the send and mic actions, and the composer only
 * trims input and decides when sending is allowed.
 */
package com.bririlia.demo.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageOrigin
import com.bririlia.demo.core.model.MessageStatus
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders one message as a bubble, then a time and status line, then optional action rows, all
 * inside a full-width Column. User messages align to the end and assistant messages to the start.
 * The sources dialog is emitted after that Column and is driven by showSources.
 */
@Composable
fun ChatBubble(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    assistantName: String = "NeuroIA",
    onRetry: (() -> Unit)? = null,
    onDiscard: (() -> Unit)? = null,
    presenceNote: Boolean = false,
    onRepetition: (() -> Unit)? = null,
    onMisunderstanding: (() -> Unit)? = null,
) {
    val isUser = message.role == ChatRole.USER
    // The remember key is messageId, so if this call site starts showing a different message the
    // dialog flag resets to closed instead of carrying over.
    var showSources by remember(message.messageId) { mutableStateOf(false) }
    val failed = message.status == MessageStatus.FAILED
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // The bubble is capped at 300dp wide. Only user bubbles change with status: their violet
        // drops to 0.55 alpha on FAILED, while assistant bubbles always use cardFill.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(BririLiaShapes.bubble)
                .background(if (isUser) BririLiaColors.violet.copy(alpha = if (failed) 0.55f else 1f) else BririLiaColors.cardFill)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                if (isUser) "Tú" else assistantName,
                style = BririLiaTextStyles.label,
                color = if (isUser) BririLiaColors.pale else BririLiaColors.lavender,
            )
            Spacer(Modifier.size(4.dp))
            Text(message.content, style = BririLiaTextStyles.body, color = BririLiaColors.pale)
            // At most one note is shown, checked in order. presenceNote wins over origin. DEMO
            // comes next. SAFETY gets a note only when the message has no sources, because a
            // sourced message shows the sources button instead.
            when {
                presenceNote -> OriginNote("Acompañamiento con cámara · no se guarda")
                message.origin == MessageOrigin.DEMO -> OriginNote("Respuesta de ejemplo (modo demostración), sin conexión con NeuroIA")
                message.origin == MessageOrigin.SAFETY && message.sources.isEmpty() -> OriginNote("Mensaje de BririLia")
            }
            // User messages never offer sources, even if their sources list is filled.
            if (!isUser && message.sources.isNotEmpty()) {
                TextButton(onClick = { showSources = true }) {
                    Text(
                        "Fuentes y referencias",
                        style = BririLiaTextStyles.label,
                        color = BririLiaColors.lavender,
                    )
                }
            }
        }
        // Hora del evento + estado.
        val statusText = listOfNotNull(
            formatTime24h(message.createdAt),
            when (message.status) {
                // The when is an expression over the enum, so it must list every MessageStatus. A
                // new status value needs a branch here. SENT yields null, which listOfNotNull
                // drops, so a sent message shows only the time, such as "14:30"; a sending one
                // shows "14:30 · Enviando…".
                MessageStatus.SENT -> null
                MessageStatus.SENDING -> "Enviando…"
                MessageStatus.FAILED -> "No enviado"
                MessageStatus.UPLOAD_PENDING -> "Se guardará en tu cuenta al recuperar la conexión"
            },
        ).joinToString(" · ")
        // Only FAILED switches to the warning color. UPLOAD_PENDING keeps the muted lavender even
        // though its text is long.
        Text(
            statusText,
            style = BririLiaTextStyles.label,
            color = if (failed) BririLiaColors.warning else BririLiaColors.lavender.copy(alpha = 0.7f),
            modifier = Modifier.padding(start = 6.dp, top = 4.dp, end = 6.dp),
        )
        // The retry/discard row needs both a FAILED status and at least one callback. Passing
        // callbacks for a non-failed message shows nothing.
        if (failed && (onRetry != null || onDiscard != null)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (onRetry != null) LinkText("Reintentar", onRetry)
                if (onDiscard != null) LinkText("Quitar", onDiscard, color = BririLiaColors.lavender)
            }
        }
        // Acciones para reportar dificultades con la respuesta.
        if (onRepetition != null || onMisunderstanding != null) {
            // These two buttons depend only on their callbacks being non-null, not on role or
            // status. The caller decides which messages get them.
            Row(horizontalArrangement = Arrangement.Start) {
                if (onRepetition != null) {
                    TextButton(onClick = onRepetition) {
                        Text(
                            "Repetir lo capturado",
                            style = BririLiaTextStyles.label,
                            color = BririLiaColors.lavender,
                        )
                    }
                }
                if (onMisunderstanding != null) {
                    TextButton(onClick = onMisunderstanding) {
                        Text(
                            "No entendió mi intención",
                            style = BririLiaTextStyles.label,
                            color = BririLiaColors.lavender,
                        )
                    }
                }
            }
        }
    }
    // LocalUriHandler is read only while the dialog is showing. The dialog lists every reference,
    // but only some get an open button.
    if (showSources) {
        val handler = LocalUriHandler.current
        AlertDialog(
            onDismissRequest = { showSources = false },
            confirmButton = { TextButton(onClick = { showSources = false }) { Text("Cerrar") } },
            title = { Text("Fuentes y referencias") },
            text = {
                Column {
                    message.sources.forEach { reference ->
                        Text(reference.title)
                        // Date takes precedence over version, page gets a "Página" prefix, and
                        // nulls and blank strings are dropped before joining. Example: institution
                        // "X", date null, version "2.1", page 12, section null gives "X · 2.1 ·
                        // Página 12".
                        val parts = listOf(reference.institution, reference.date ?: reference.version, reference.page?.let { "Página $it" }, reference.section)
                        Text(parts.filterNotNull().filter { it.isNotBlank() }.joinToString(" · "))
                        val uri = runCatching { URI(reference.url) }.getOrNull()
                        // Solo se ofrecen enlaces HTTPS simples a hosts permitidos.
                        if (
                            uri != null &&
                            uri.scheme == "https" &&
                            uri.host in setOf("www.minsa.gob.ni", "www.nimh.nih.gov", "doi.org") &&
                            uri.userInfo == null &&
                            uri.query == null &&
                            uri.fragment == null &&
                            (uri.port == -1 || uri.port == 443)
                        ) {
                            // The original url string is opened, the same one that passed the URI
                            // check. Any exception from openUri is discarded, so a failed open
                            // leaves the dialog as it was.
                            TextButton(onClick = { runCatching { handler.openUri(reference.url) } }) {
                                Text("Abrir en HTTPS")
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows three dots and a label while a reply is pending. pulse runs from 0.3 to 1.0 over 700 ms
 * and then back, repeating for as long as this is composed.
 */
@Composable
fun ThinkingIndicator(text: String = "NeuroIA está pensando…", modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition("thinking")
    val pulse by transition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(700),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // The whole row carries text as its content description, so accessibility services read the
    // label rather than the dots.
    Row(
        modifier = modifier
            .clip(BririLiaShapes.bubble)
            .background(BririLiaColors.cardFill)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { contentDescription = text },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The middle dot uses pulse and the outer dots use 1.3 − pulse, so the two always sum to
        // 1.3 and move in opposite directions. At pulse 0.3 the outer dots are at 1.0 and the
        // middle at 0.3; at pulse 1.0 this reverses.
        repeat(3) { index ->
            Box(
                Modifier
                    .size(8.dp)
                    .alpha(if (index == 1) pulse else 1.3f - pulse)
                    .clip(BririLiaShapes.circle)
                    .background(BririLiaColors.violet),
            )
            // A spacer follows every dot, including the last. With the one below, that leaves 12dp
            // between the dots and the label.
            Spacer(Modifier.width(6.dp))
        }
        Spacer(Modifier.width(6.dp))
        Text(text, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
    }
}

/**
 * A transparent pill with a violet outline that calls onClick when tapped.
 */
@Composable
fun SuggestionChip(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        shape = BririLiaShapes.pill,
        color = Color.Transparent,
        border = BorderStroke(1.dp, BririLiaColors.violet),
        modifier = modifier,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = BririLiaColors.pale,
            style = BririLiaTextStyles.body,
        )
    }
}

/**
 * A controlled input: value comes from the caller and edits go back through onValueChange.
 * sendEnabled defaults to enabled, so a caller can block sending while typing stays on.
 */
@Composable
fun ChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String = "Escribe tu mensaje…",
    listening: Boolean = false,
    onMic: (() -> Unit)? = null,
    maxLength: Int = 2000,
    sendEnabled: Boolean = enabled,
) {
    // Sending needs the field enabled, sending allowed, and at least one non-whitespace character.
    // A value of "   " leaves the button disabled.
    val canSend = enabled && sendEnabled && value.isNotBlank()
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(BririLiaShapes.pill)
                .background(BririLiaColors.cardFill)
                .padding(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mic button exists only when onMic is given. Its click label and content
            // description flip together with listening.
            if (onMic != null) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(BririLiaShapes.circle)
                        .background(if (listening) BririLiaColors.violet else BririLiaColors.lavender.copy(alpha = 0.25f))
                        .clickable(
                            onClickLabel = if (listening) "Detener dictado" else "Dictar por voz",
                            role = Role.Button,
                            onClick = onMic,
                        )
                        .semantics {
                            contentDescription = if (listening) "Detener dictado" else "Dictar por voz"
                        },
                    contentAlignment = Alignment.Center,
                ) { AssetImage(R.drawable.ui_mic, contentDescription = null, modifier = Modifier.size(14.dp, 22.dp)) }
            }
            Box(Modifier.weight(1f).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the field only while value is empty. While
                // listening it reads "Te escucho…" instead.
                if (value.isEmpty()) {
                    Text(
                        if (listening) "Te escucho…" else placeholder,
                        style = BririLiaTextStyles.body,
                        color = BririLiaColors.lavender.copy(alpha = 0.8f),
                    )
                }
                // Each edit is cut to maxLength before it reaches the caller, so pasting 2500
                // characters with the default limit delivers 2000. A value the caller sets
                // directly is not trimmed here. The field wraps to up to 5 visible lines, and
                // sending happens only through the button.
                BasicTextField(
                    value = value,
                    onValueChange = { onValueChange(it.take(maxLength)) },
                    enabled = enabled,
                    textStyle = BririLiaTextStyles.body.copy(color = BririLiaColors.pale),
                    cursorBrush = SolidColor(BririLiaColors.violet),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Default,
                    ),
                    singleLine = false,
                    maxLines = 5,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 24.dp)
                        .semantics { contentDescription = placeholder },
                )
            }
            // When canSend is false the click is disabled and the violet is dimmed to 0.35 alpha,
            // so the look and the behavior stay in step.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(BririLiaShapes.circle)
                    .background(if (canSend) BririLiaColors.violet else BririLiaColors.violet.copy(alpha = 0.35f))
                    .clickable(enabled = canSend, onClickLabel = "Enviar", role = Role.Button, onClick = onSend)
                    .semantics { contentDescription = "Enviar mensaje" },
                contentAlignment = Alignment.Center,
            ) {
                SendGlyph()
            }
        }
        // Integer math shows the counter from 90% of the limit: 2000 * 9 / 10 = 1800, so the
        // warning appears at 1800 characters. At the limit it switches to a message asking the
        // user to split the text.
        if (value.length >= maxLength * 9 / 10) {
            Text(
                if (value.length >= maxLength) "$maxLength/$maxLength · Límite alcanzado; divide tu mensaje antes de enviarlo." else "${value.length}/$maxLength caracteres",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = BririLiaColors.warning,
                style = BririLiaTextStyles.bodySmall,
            )
        }
    }
}

/**
 * Draws the send icon as strokes scaled to a 20dp canvas, so every point is a fraction of its
 * width and height. It first draws a closed four-point outline starting at the top-right tip. A
 * second subpath then draws one line from that tip to the inner corner at (0.42, 0.58).
 */
@Composable
private fun SendGlyph() {
    Canvas(Modifier.size(20.dp)) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w * 0.95f, h * 0.05f)
            lineTo(w * 0.05f, h * 0.42f)
            lineTo(w * 0.42f, h * 0.58f)
            lineTo(w * 0.58f, h * 0.95f)
            close()
            moveTo(w * 0.95f, h * 0.05f)
            lineTo(w * 0.42f, h * 0.58f)
        }
        drawPath(path, color = BririLiaColors.pale, style = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round))
    }
}

/**
 * A pill with a small colored dot before its text. dotColor defaults to plum.
 */
@Composable
fun StatusPill(text: String, dotColor: Color = BririLiaColors.plum, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(BririLiaShapes.pill)
            .background(BririLiaColors.cardFill)
            .border(1.dp, BririLiaColors.violet.copy(alpha = 0.4f), BririLiaShapes.pill)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(BririLiaShapes.circle).background(dotColor))
        Text(text, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
    }
}

/**
 * Shows text in lavender on a card-filled box with 12dp corners and 12dp padding.
 */
@Composable
fun RoundedNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(BririLiaColors.cardFill)
            .padding(12.dp),
        color = BririLiaColors.lavender,
        style = BririLiaTextStyles.bodySmall,
    )
}

/**
 * "H:mm" is 24-hour without a leading hour zero, such as 9:05 or 14:30, in the device's default
 * time zone.
 */
private fun formatTime24h(time: Long): String =
    SimpleDateFormat("H:mm", Locale.forLanguageTag("es")).format(Date(time))

/**
 * Has no layout of its own, so its spacer and text land directly in the caller's Column, below the
 * message text.
 */
@Composable
private fun OriginNote(text: String) {
    Spacer(Modifier.size(6.dp))
    Text(text, style = BririLiaTextStyles.label, color = BririLiaColors.warning)
}
