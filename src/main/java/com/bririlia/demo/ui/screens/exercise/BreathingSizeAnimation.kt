/*
 * Suspend action that animates a shared Animatable float to a target value over the phase's length
 * at constant speed.
 */
package com.bririlia.demo.ui.screens.exercise

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Anima el círculo hasta [target] durando exactamente la fase en segundos.
 */
internal class BreathingSizeAnimation(
    private val size: Animatable<Float, AnimationVector1D>,
    private val target: Float,
    private val phase: BreathPhase,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Tween takes milliseconds, so EXHALE's 6 seconds become 6000; this call suspends until
        // the animation finishes.
        size.animateTo(target, animationSpec = tween(phase.seconds * 1000, easing = LinearEasing))
    }
}
