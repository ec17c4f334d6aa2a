package com.bririlia.demo.ui.navigation

import com.bririlia.demo.core.model.SupportResource
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-memory handoff for passing a set of support resources into the [SafetyScreenRoute] route.
 */
object SafetyHandoff {
    /**
     * Holds only the latest list, starting empty; each assignment replaces the previous one.
     */
    val resources = MutableStateFlow<List<SupportResource>>(emptyList())
}
