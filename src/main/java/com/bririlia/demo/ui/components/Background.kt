/*
 * Fills the whole available space with the ground color and paints soft radial glows over it on a
 * Canvas, then places the caller's content on top. The BackgroundStyle chooses which fixed list of
 * glows is drawn. Each glow's position is a fraction of the canvas size, and its radius is a
 * fraction of the height. The glow color fades to a fully transparent ground color at the edge of
 * the circle.
 */
package com.bririlia.demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.bririlia.demo.core.designsystem.BririLiaColors

private val corners =
    listOf(
        Glow(0.74f, -0.11f, 0.44f, 0.90f),
        Glow(1.18f, 0.79f, 0.44f, 0.75f),
        Glow(-0.01f, 1.10f, 0.44f, 0.70f),
    )

private val topGlow =
    listOf(
        Glow(0.60f, -0.10f, 0.50f, 0.95f),
        Glow(-0.05f, 0.55f, 0.30f, 0.45f),
        Glow(1.10f, 0.85f, 0.35f, 0.50f),
    )

private val calm =
    listOf(
        Glow(0.50f, -0.15f, 0.50f, 0.60f),
        Glow(1.05f, 1.05f, 0.40f, 0.55f),
    )

private fun DrawScope.drawGlows(glows: List<Glow>) {
    glows.forEach { glow ->
        val center = Offset(size.width * glow.x, size.height * glow.y)
        // The radius scales with height alone, so a glow's size does not change with the canvas
        // width.
        val radius = size.height * glow.radius

        // The brush and the circle share one center and radius, so the gradient reaches zero alpha
        // exactly at the circle's rim and leaves no visible edge.
        drawCircle(
            brush =
                Brush.radialGradient(
                    colors =
                        listOf(
                            BririLiaColors.glow.copy(alpha = glow.alpha),
                            BririLiaColors.ground.copy(alpha = 0f),
                        ),
                    center = center,
                    radius = radius,
                ),
            radius = radius,
            center = center,
        )
    }
}

/**
 * The BririLia backdrop: radial glows painted over the ground color.
 *
 * ```
 * BririLiaBackground(style = BackgroundStyle.Calm) { title() }
 * ```
 *
 * Primitive shapes only; no vector art is needed for the backdrop.
 */
@Composable
fun BririLiaBackground(
    modifier: Modifier = Modifier,
    style: BackgroundStyle = BackgroundStyle.Corners,
    content: @Composable BoxScope.() -> Unit,
) {
    // Box draws its children in order: the Canvas first, then content, so the glows always sit
    // behind the content.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(BririLiaColors.ground),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            when (style) {
                BackgroundStyle.Corners -> drawGlows(corners)
                BackgroundStyle.TopGlow -> drawGlows(topGlow)
                BackgroundStyle.Calm -> drawGlows(calm)
            }
        }
        content()
    }
}
