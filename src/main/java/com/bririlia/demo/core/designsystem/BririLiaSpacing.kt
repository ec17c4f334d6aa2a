package com.bririlia.demo.core.designsystem

import androidx.compose.ui.unit.dp

/**
 * Tokens de espaciado y dimensiones recurrentes de BririLia.
 */
object BririLiaSpacing {
    /**
     * Every value is in dp, so it scales with screen density, not with the user's font size.
     */
    val ScreenPadding = 28.dp       // padding lateral de toda pantalla
    val TopInset = 16.dp            // respiro bajo la status bar al tope de cada pantalla
    val SectionGap = 24.dp          // separación entre bloques
    val ItemGap = 12.dp             // separación entre ítems de una lista
    val SmallGap = 8.dp
    val TinyGap = 4.dp              // márgenes ínfimos y respiros de 4dp
    val CardPadding = 16.dp
    val TopButton = 42.dp           // botones circulares de la barra superior
    val LogoMark = 46.dp            // contenedor del logo en el login
    val ActionHeight = 52.dp        // botones de acción dentro de tarjetas/diálogos
    /**
     * Badge and SmallBadge are diameters; pair them with BririLiaShapes.Circle.
     */
    val Badge = 50.dp               // contenedor circular mediano de ícono
    val SmallBadge = 40.dp          // contenedor circular chico de ícono de fila
    val BottomBarHeight = 64.dp
}
