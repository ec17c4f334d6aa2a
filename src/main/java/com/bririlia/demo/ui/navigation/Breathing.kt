/*
 * Serializable singleton with no fields; it carries no data, so one shared value stands for every
 * use.
 */
package com.bririlia.demo.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Breathing
