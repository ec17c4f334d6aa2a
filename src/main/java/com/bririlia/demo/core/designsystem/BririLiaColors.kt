package com.bririlia.demo.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Paleta de BririLia. Todos los componentes del design system consumen
 * colores desde acá, nunca literales dispersos en las pantallas.
 */
object BririLiaColors {
    // Fondos
    /** Fondo de toda pantalla (#000022). */
    val Ground = Color(0xFF000022)

    // Colores de marca
    /** Glow (#804BDD). Bordes, íconos, texto acento. */
    val Glow = Color(0xFF804BDD)

    /** Violet (#804BDD). Acento base de la marca. */
    val Violet = Color(0xFF804BDD)

    /** Estado presionado — violeta oscuro de interacción (#6C3CC4). */
    val VioletPressed = Color(0xFF6C3CC4)

    /** Texto sobre fondo violeta (#B79BF2). */
    val VioletText = Color(0xFFB79BF2)

    /** Pale (#D9EDF6). Texto principal. */
    val Pale = Color(0xFFD9EDF6)

    /** Lavender (#A2AAE8). Texto secundario, placeholders, etiquetas. */
    val Lavender = Color(0xFFA2AAE8)

    /** Plum (#912B7D). */
    val Plum = Color(0xFF912B7D)

    /** Plum oscuro (#543647). */
    val PlumDeep = Color(0xFF543647)

    // Tarjetas y campos
    /** Superficie base translúcida. */
    val CardFill = Color(0x42A2AAE8)

    /** Tarjeta opaca. */
    val CardSolid = Color(0xFF2A2C55)

    /** Tarjeta seleccionada / resaltada: Violet al 55 % de opacidad. */
    val CardSelected = Violet.copy(alpha = 0.55f)

    /** Campos de formulario. */
    val FieldFill = Color(0x33A2AAE8)

    // Curvas decorativas del fondo.
    val ArcPlum = Color(0xFF912B7D)
    /**
     * Same value as Pale but a separate token, so the background arcs can be recolored without
     * changing text color.
     */
    val ArcPale = Color(0xFFD9EDF6)

    // Estados
    val Warning = Color(0xFFE8B4A2)
    /**
     * Also the Material error color in BririLiaTheme, with Ground as its onError text.
     */
    val Danger = Color(0xFFE5738F)
    /**
     * Warning and Success have no Material color slot, so components must read them from here.
     */
    val Success = Color(0xFF8FD3B6)

    /** Velo de los diálogos modales (#CC000012). */
    val Scrim = Color(0xCC000012)

    // The same tokens under the camelCase names most components read (own JVM names: the getters would clash).
    @get:JvmName("groundToken") val ground get() = Ground
    @get:JvmName("glowToken") val glow get() = Glow
    @get:JvmName("violetToken") val violet get() = Violet
    @get:JvmName("violetTextToken") val violetText get() = VioletText
    @get:JvmName("paleToken") val pale get() = Pale
    @get:JvmName("lavenderToken") val lavender get() = Lavender
    @get:JvmName("plumToken") val plum get() = Plum
    @get:JvmName("cardFillToken") val cardFill get() = CardFill
    @get:JvmName("cardSolidToken") val cardSolid get() = CardSolid
    @get:JvmName("cardSelectedToken") val cardSelected get() = CardSelected
    @get:JvmName("warningToken") val warning get() = Warning
    @get:JvmName("dangerToken") val danger get() = Danger
    @get:JvmName("successToken") val success get() = Success

    /** Texto de acciones en diálogos (violeta suave, legible sobre CardSolid). */
    val VioletSoft = Color(0xFFB79BF2)

    /** Texto secundario neutro de los diálogos. */
    val Gray = Color(0xFFB4B7C9)

    /** Texto de acciones destructivas. */
    val errorText = Danger

    /** Superficie elevada de las filas de ajustes. */
    val surfaceHigh = CardSolid

    val white = Color.White
}
