/*
 * Shared Compose building blocks for support, consent, loading, error, empty and demo-mode
 * screens, all drawn with the BririLia colors, shapes and text styles. The support card turns each
 * resource into a button that opens the phone dialer with an ACTION_DIAL intent built from a tel:
 * URI, and adds one primary action chosen by the caller. The consent sheet hands every way out
 * back to its caller: accept, an optional secondary action, and decline. Decline is also called
 * when the sheet is dismissed. The other pieces keep no state and only lay out what they are
 * given.
 */
package com.bririlia.demo.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.SupportResource

// ─── Emergency support resources ────────────────────────────────
fun dialIntent(phone: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))

/**
 * Shows one dial button per resource, in list order. With an empty list, only the title, the fixed
 * danger notice and the call-to-action button remain.
 */
@Composable
fun SupportResourcesCard(
    resources: List<SupportResource>,
    onCta: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "No tienes que pasar por esto a solas",
    ctaLabel: String = "Pedir apoyo humano",
) {
    // Read during composition so that each click lambda below can capture it and start the dialer
    // activity later.
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(BririLiaShapes.card)
            .background(BririLiaColors.plum.copy(alpha = 0.28f))
            .border(1.dp, BririLiaColors.plum, BririLiaShapes.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle)
        Text(
            "Si estás en peligro ahora, llama a emergencias o pide a alguien de confianza que te acompañe.",
            color = BririLiaColors.pale,
            style = BririLiaTextStyles.bodySmall,
        )
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // runCatching swallows failures such as having no activity to handle the intent, so the
        // tap then does nothing instead of crashing. For example, phone "112" becomes the URI
        // tel:112.
        resources.forEach { resource ->
            SecondaryButton(
                text = "Llamar ${resource.phone} · ${resource.name}",
                onClick = {
                    runCatching { context.startActivity(dialIntent(resource.phone)) }
                },
                color = BririLiaColors.plum,
            )
        }
        // Passed enabled = true directly, so the caller's action can always be tapped.
        PrimaryButton(
            text = ctaLabel,
            onClick = onCta,
            enabled = true,
        )
    }
}

// ─── Reusable consent sheet in BririLia style ──────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsentSheet(
    title: String,
    points: List<String>,
    acceptLabel: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    declineLabel: String = "Ahora no",
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
) {
    // skipPartiallyExpanded = true opens the sheet at full height instead of stopping halfway, so
    // the whole list of points and every button can be reached.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap outside the sheet calls onDecline, the same callback as the decline
    // button. The sheet stays on screen until the caller stops composing it, so both onAccept and
    // onDecline need to do that.
    ModalBottomSheet(
        onDismissRequest = onDecline,
        sheetState = state,
        shape = BririLiaShapes.sheet,
        containerColor = BririLiaColors.cardSolid,
    ) {
        // Scrolling is applied before the padding, so the padding scrolls with the content.
        // navigationBarsPadding keeps the last button above the system navigation bar, and 16dp
        // more is added below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssetImage(R.drawable.badge_lock, null, Modifier.size(40.dp))
                Spacer(Modifier.width(12.dp))
                Text(title, color = BririLiaColors.pale, style = BririLiaTextStyles.section)
            }
            // The bullet is a separate Text in a Row, so when a long point wraps, its following
            // lines line up with the point's text rather than under the bullet.
            points.forEach { point ->
                Row {
                    Text("•", color = BririLiaColors.violet, style = BririLiaTextStyles.body)
                    Spacer(Modifier.width(10.dp))
                    Text(point, color = BririLiaColors.pale, style = BririLiaTextStyles.body)
                }
            }
            Spacer(Modifier.height(4.dp))
            PrimaryButton(acceptLabel, onAccept)
            // Shown only when a label is given. onSecondary defaults to a no-op.
            if (secondaryLabel != null) {
                SecondaryButton(secondaryLabel, onSecondary, color = BririLiaColors.violet)
            }
            // Placed last. It shares onDecline with sheet dismissal, so both paths behave the
            // same.
            SecondaryButton(declineLabel, onDecline, color = BririLiaColors.lavender)
        }
    }
}

// ─── Loading state ──────────────────────────────────────────────
@Composable
fun LoadingState(text: String, modifier: Modifier = Modifier) {
    // Centers a spinner over a caption and fills the available width, padded by 24dp.
    Column(
        modifier = modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = BririLiaColors.violet)
        Spacer(Modifier.height(12.dp))
        Text(
            text,
            color = BririLiaColors.lavender,
            style = BririLiaTextStyles.body,
            textAlign = TextAlign.Center,
        )
    }
}

// ─── Error state with an optional retry ─────────────────────────
@Composable
fun ErrorNotice(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    retryLabel: String = "Reintentar",
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(BririLiaShapes.card)
            .background(BririLiaColors.cardFill)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(message, color = BririLiaColors.pale, style = BririLiaTextStyles.body)
        // With no retry callback, no button is drawn and retryLabel is ignored.
        if (onRetry != null) {
            SecondaryButton(retryLabel, onRetry, color = BririLiaColors.violet)
        }
    }
}

// ─── Empty state ────────────────────────────────────────────────
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null content description marks the mascot image as decorative, so accessibility
        // services skip it.
        AssetImage(
            R.drawable.mascot_ring_standing,
            null,
            Modifier.height(140.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(title, color = BririLiaColors.pale, style = BririLiaTextStyles.cardTitle, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(body, color = BririLiaColors.lavender, style = BririLiaTextStyles.bodySmall, textAlign = TextAlign.Center)
    }
}

// ─── Demo-mode banner: labels fallback answers ──────────────────
@Composable
fun DemoModeBanner(modifier: Modifier = Modifier) {
    // Fixed text on the warning color with the ground color for contrast, clipped to the tile
    // shape so the background follows its corners.
    Text(
        "Modo demostración activo: si el servidor no responde, verás respuestas de ejemplo marcadas, sin conexión con NeuroIA.",
        modifier = modifier
            .fillMaxWidth()
            .clip(BririLiaShapes.tile)
            .background(BririLiaColors.warning)
            .padding(10.dp),
        color = BririLiaColors.ground,
        style = BririLiaTextStyles.bodySmall,
    )
}
