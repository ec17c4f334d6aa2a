package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

/**
 * The Home tab; Navigator.back() and home() fall back to it.
 */
@Serializable
data object Home
