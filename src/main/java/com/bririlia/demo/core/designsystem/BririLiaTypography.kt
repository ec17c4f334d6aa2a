/*
 * Defines the app's Montserrat font family from three bundled font resources and builds the
 * Material 3 Typography by assigning each slot a style from BririLiaTextStyles. Any Typography
 * slot not passed here keeps the Material 3 default style.
 */
package com.bririlia.demo.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.bririlia.demo.R

/**
 * Only Normal, Medium and SemiBold are registered. A style that asks for another weight, such as
 * Bold, gets the closest registered font chosen by Compose.
 */
val Montserrat = FontFamily(
    Font(R.font.montserrat, FontWeight.Normal),
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold)
)

/**
 * BririLiaTextStyles styles map onto Material slots by role. For example, components that read
 * labelLarge get the button style.
 */
val BririLiaTypography = Typography(
    displayLarge = BririLiaTextStyles.display,
    headlineMedium = BririLiaTextStyles.title,
    titleLarge = BririLiaTextStyles.barTitle,
    titleMedium = BririLiaTextStyles.cardTitle,
    bodyLarge = BririLiaTextStyles.subtitle,
    bodyMedium = BririLiaTextStyles.body,
    bodySmall = BririLiaTextStyles.bodySmall,
    labelLarge = BririLiaTextStyles.button,
    labelMedium = BririLiaTextStyles.label,
    labelSmall = BririLiaTextStyles.overline
)
