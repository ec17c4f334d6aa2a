package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

// Support request
@Serializable
data class SupportForm(val topic: String)
