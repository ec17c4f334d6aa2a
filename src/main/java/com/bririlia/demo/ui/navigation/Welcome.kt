package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * First onboarding screen, before Commitment.
 */
@Serializable
data object Welcome
