package com.bririlia.demo.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * BririLiaTheme only ever uses this dark scheme, so the system light setting is ignored. All
 * three surfaceContainer levels share CardSolid, so Material elevation tiers look identical.
 */
private val BririLiaColorScheme = darkColorScheme(
    primary = BririLiaColors.Violet,
    onPrimary = BririLiaColors.Pale,
    primaryContainer = BririLiaColors.CardSelected,
    onPrimaryContainer = BririLiaColors.Pale,
    secondary = BririLiaColors.Lavender,
    onSecondary = BririLiaColors.Ground,
    tertiary = BririLiaColors.Plum,
    onTertiary = BririLiaColors.Pale,
    background = BririLiaColors.Ground,
    onBackground = BririLiaColors.Pale,
    surface = BririLiaColors.CardSolid,
    onSurface = BririLiaColors.Pale,
    surfaceVariant = BririLiaColors.CardFill,
    onSurfaceVariant = BririLiaColors.Lavender,
    error = BririLiaColors.Danger,
    onError = BririLiaColors.Ground,
    outline = BririLiaColors.Lavender,
    outlineVariant = BririLiaColors.Lavender.copy(alpha = 0.4f),
    scrim = BririLiaColors.Scrim,
    surfaceContainer = BririLiaColors.CardSolid,
    surfaceContainerHigh = BririLiaColors.CardSolid,
    surfaceContainerHighest = BririLiaColors.CardSolid,
)

// Los radios del sistema expuestos vía las shapes de MD3.
private val BririLiaMaterialShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = BririLiaShapes.card,
    large = BririLiaShapes.largeCard,
)

@Composable
fun BririLiaTheme(content: @Composable () -> Unit) {
    // Only components that read MaterialTheme pick these up. BririLiaShapes entries not mapped to
    // Material shapes, such as Pill, Sheet and Bubble, must be passed explicitly.
    MaterialTheme(
        colorScheme = BririLiaColorScheme,
        shapes = BririLiaMaterialShapes,
        typography = BririLiaTypography,
        content = content,
    )
}
