package com.bririlia.demo.core.designsystem

import androidx.compose.ui.unit.dp

/**
 * Tokens de espaciado y dimensiones recurrentes de BririLia.
 */
object BririLiaSpacing {
    /**
     * Every value is in dp, so it scales with screen density, not with the user's font size.
     */
    val screenPadding = 28.dp       // padding lateral de toda pantalla
    val topInset = 16.dp            // respiro bajo la status bar al tope de cada pantalla
    val sectionGap = 24.dp          // separación entre bloques
    val itemGap = 12.dp             // separación entre ítems de una lista
    val smallGap = 8.dp
    val tinyGap = 4.dp              // márgenes ínfimos y respiros de 4dp
    val cardPadding = 16.dp
    val topButton = 42.dp           // botones circulares de la barra superior
    val logoMark = 46.dp            // contenedor del logo en el login
    val actionHeight = 52.dp        // botones de acción dentro de tarjetas/diálogos
    /**
     * Badge and SmallBadge are diameters; pair them with BririLiaShapes.circle.
     */
    val badge = 50.dp               // contenedor circular mediano de ícono
    val smallBadge = 40.dp          // contenedor circular chico de ícono de fila
    val bottomBarHeight = 64.dp
}
