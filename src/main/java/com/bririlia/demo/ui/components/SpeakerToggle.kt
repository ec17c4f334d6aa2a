/*
 * Draws a round on/off button for spoken responses. A Box sized and clipped to a circle takes its
 * fill from enabled and handles taps through toggleable. A Canvas at half the button's side draws
 * a speaker outline plus either two arcs or a cross. The composable keeps no state of its own, so
 * the caller owns enabled and must flip it in onToggle for the look to change.
 */
package com.bririlia.demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaShapes

/**
 * Circular toggle that enables / disables spoken responses.
 * On = violet fill with sound waves, off = neutral fill with an X.
 * The icon is drawn with paths.
 */
@Composable
fun SpeakerToggle(
    enabled: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 38.dp,
) {
    // Screen readers announce this text instead of the drawing, and it follows enabled so the
    // spoken state matches the picture.
    val description =
        if (enabled) "Respuestas habladas activadas" else "Respuestas habladas desactivadas"
    // clip comes before background, so the fill and the press indication are cut to the circle;
    // toggleable hands over a new value that is dropped, because onToggle takes no argument.
    Box(
        modifier = modifier
            .size(size)
            .clip(BririLiaShapes.circle)
            .background(if (enabled) BririLiaColors.violet else BririLiaColors.cardFill)
            .toggleable(
                value = enabled,
                role = Role.Switch,
                onValueChange = { onToggle() },
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Inside this lambda, size still means the Dp parameter, since a parameter shadows
        // DrawScope.size; with the default 38.dp the canvas is 19.dp square, and every coordinate
        // below is a fraction of that side.
        Canvas(modifier = Modifier.size(size * 0.5f)) {
            // Side of the icon canvas in pixels.
            val s = size.toPx() * 0.5f
            val stroke = 1.8.dp.toPx()
            val ink = BririLiaColors.pale
            // Speaker cabinet.
            val cab = Path().apply {
                // A box from x 0.08 to 0.28 widens into a cone reaching x 0.52, drawn as one
                // closed path so every corner is stroked.
                moveTo(s * 0.08f, s * 0.38f)
                lineTo(s * 0.28f, s * 0.38f)
                lineTo(s * 0.52f, s * 0.16f)
                lineTo(s * 0.52f, s * 0.84f)
                lineTo(s * 0.28f, s * 0.62f)
                lineTo(s * 0.08f, s * 0.62f)
                close()
            }
            drawPath(cab, ink, style = Stroke(width = stroke))
            if (enabled) {
                // Angles run clockwise from three o'clock, so -45 to 45 degrees keeps only the
                // right side of the oval as a wave; this inner oval spans x 0.42 to 0.78.
                drawArc(
                    color = ink,
                    startAngle = -45f,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = Offset(s * 0.42f, s * 0.30f),
                    size = Size(s * 0.36f, s * 0.40f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // The outer wave's oval reaches x 0.98, so its arc stays just inside the canvas
                // edge at 1.0.
                drawArc(
                    color = ink,
                    startAngle = -50f,
                    sweepAngle = 100f,
                    useCenter = false,
                    topLeft = Offset(s * 0.40f, s * 0.14f),
                    size = Size(s * 0.58f, s * 0.72f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            } else {
                // The two diagonals cross at (0.80, 0.50), which puts the X in the space the waves
                // fill when on.
                drawLine(
                    color = ink,
                    start = Offset(s * 0.66f, s * 0.36f),
                    end = Offset(s * 0.94f, s * 0.64f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = ink,
                    start = Offset(s * 0.94f, s * 0.36f),
                    end = Offset(s * 0.66f, s * 0.64f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
