package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Start destination; decides between Landing, Welcome and Home.
 */
@Serializable
data object Splash
