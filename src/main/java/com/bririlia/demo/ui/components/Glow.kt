/*
 * Bundles one glow's position, radius and alpha as an immutable value with value equality.
 */
package com.bririlia.demo.ui.components

internal data class Glow(val x: Float, val y: Float, val radius: Float, val alpha: Float)
