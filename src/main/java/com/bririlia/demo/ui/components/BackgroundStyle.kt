package com.bririlia.demo.ui.components

/**
 * One glow recipe for [BririLiaBackground].
 */
enum class BackgroundStyle {
    /** Glows pushed toward the edges and corners. */
    Corners,

    /** The strongest glow sits at the top. */
    TopGlow,

    /** Two softer glows behind the content. */
    Calm,
}
