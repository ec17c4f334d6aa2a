/*
 * Draws circular icon buttons from Canvas primitives. HistoryButton hands a click modifier, a
 * label and a drawing lambda to GlyphCircle, which clips and fills a circular box, adds click and
 * semantics, and runs the lambda in a centred canvas half the button's size. Glyph coordinates are
 * fractions of the canvas width, so the glyph scales with size.
 */
package com.bririlia.demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes

/** Botón circular de historial (reloj con renglones de lista). */
@Composable
fun HistoryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 38.dp,
) = GlyphCircle(
    size = size,
    active = false,
    modifier = modifier,
    interaction = Modifier.clickable(
        onClickLabel = HistoryLabel,
        role = Role.Button,
        onClick = onClick,
    ),
    label = HistoryLabel,
) { px, stroke ->
    drawCircle(BririLiaColors.pale, radius = px * 0.30f, center = Offset(px * 0.36f, px * 0.38f), style = Stroke(width = stroke))
    drawLine(BririLiaColors.pale, Offset(px * 0.36f, px * 0.38f), Offset(px * 0.36f, px * 0.22f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(BririLiaColors.pale, Offset(px * 0.36f, px * 0.38f), Offset(px * 0.46f, px * 0.48f), strokeWidth = stroke, cap = StrokeCap.Round)
    // Three list rows sit at y 0.62, 0.76 and 0.90; the first starts at 0.72 because at y 0.62 the
    // clock face still spans x 0.18 to 0.54.
    for (row in 0 until 3) {
        val y = px * (0.62f + row * 0.14f)
        drawLine(
            BririLiaColors.pale,
            Offset(px * if (row == 0) 0.72f else 0.18f, y),
            Offset(px * 0.94f, y),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Serves as both the click label and the content description.
 */
private const val HistoryLabel = "Tus conversaciones"

@Composable
private fun GlyphCircle(
    size: Dp,
    active: Boolean,
    modifier: Modifier,
    interaction: Modifier,
    label: String,
    glyph: DrawScope.(Float, Float) -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(BririLiaShapes.circle)
            .background(if (active) BririLiaColors.violet else BririLiaColors.cardFill)
            .then(interaction)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // With the default 38dp the canvas is 19dp square, centred by the box.
        Canvas(Modifier.size(size * 0.50f)) {
            val px = this.size.width
            // Stroke stays 1.8dp whatever the button size.
            val stroke = 1.8.dp.toPx()
            glyph(px, stroke)
        }
    }
}
