package com.bririlia.demo.core.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Escala de texto de BririLia. Montserrat cubre casi todos los roles:
 * medium/semibold para títulos y botones, regular para cuerpos; la cursiva
 * serif queda para las frases destacadas.
 *
 * Los estilos llevan el `fontFamily` de forma explícita.
 */
object BririLiaTextStyles {

    // ── Títulos de marca ────────────────────────────────────────────
    val display = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.SemiBold,
        fontSize = 30.sp,
        lineHeight = 36.sp,
        letterSpacing = (-0.01).em,
    )

    /** Títulos de sección / pantalla. */
    val title = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.SemiBold,
        fontSize = 26.sp,
        lineHeight = 32.sp,
    )

    /** Título en la top bar, nombres en encabezados. */
    val barTitle = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Medium,
        fontSize = 19.sp,
        lineHeight = 24.sp,
    )

    /** Encabezados de tarjeta / sección secundaria. */
    val section = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        lineHeight = 22.sp,
    )

    // ── Cuerpo ──────────────────────────────────────────────────────
    val cardTitle = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        lineHeight = 20.sp,
    )
    /**
     * Line height is about 1.43 times the size (20sp on 14sp), the same 20sp as CardTitle and
     * Button.
     */
    val body = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
    /**
     * Same 12sp size as Label and Overline but a taller 17sp line, meant for multi-line text
     * rather than single-line tags.
     */
    val bodySmall = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
    /** Texto secundario de subtítulos. */
    val subtitle = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 21.sp,
    )

    // ── Utilidades ──────────────────────────────────────────────────
    /** Labels chicos y overlines (con un toque de aire). */
    val overline = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.02.em,
    )
    /** Texto de botón. */
    val button = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 20.sp,
    )
    /**
     * Same as Overline minus its 0.02em letter spacing. At 12sp that spacing adds about 0.24sp per
     * character, so swapping the two changes text width.
     */
    val label = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
    /**
     * A tight line height (26sp on 22sp, about 1.18) keeps large figures from pushing their card
     * taller. Display goes further with -0.01em spacing, about -0.3sp at 30sp.
     */
    val metric = TextStyle(
        fontFamily = Montserrat,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 26.sp,
    )

    // ── Logo / marketing ────────────────────────────────────────────
    /** Frases en cursiva serif. */
    val quote = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.Normal,
        fontStyle = FontStyle.Italic,
        fontSize = 20.sp,
        lineHeight = 27.sp,
    )
    /** Texto destacado en cursiva serif. */
    val emphasis = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        fontSize = 34.sp,
        lineHeight = 38.sp,
    )
}
