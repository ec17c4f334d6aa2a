package com.bririlia.demo.core.designsystem

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Tres tipos de superficie, tres formas.
 *  - Tarjetas nivel control / grandes → 24dp
 *  - Tarjetas livianas / listas → 16–18dp
 *  - Acciones reales (nav bar, sheets) → pill o borde superior redondeado
 */
object BririLiaShapes {
    /** Tarjetas livianas, inputs, tiles. */
    val card = RoundedCornerShape(18.dp)

    /** Tarjetas nivel control, headings grandes. */
    val largeCard = RoundedCornerShape(24.dp)

    /** Tiles de acceso rápido y controles medianos. */
    val tile = RoundedCornerShape(16.dp)

    /** Acciones reales — botones principales, chips. */
    val pill = RoundedCornerShape(50)

    /** Campos de texto. */
    val field = RoundedCornerShape(16.dp)

    /** Barra inferior: esquinas superiores redondeadas, base plana. */
    val bottomBar = RoundedCornerShape(
        topStart = 32.dp,
        topEnd = 32.dp,
        bottomEnd = 0.dp,
        bottomStart = 0.dp,
    )
    /** Globos del chat. */
    val bubble = RoundedCornerShape(20.dp)

    /** Hojas modales / bottom sheets. */
    val sheet = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp)

    /** Avatares — círculo perfecto. */
    val circle = CircleShape
}
