/*
 * Holds one notification entry's key, icon, text, time and untyped target.
 */
package com.bririlia.demo.ui.screens.profile

data class AppNotification(
    val key: String,
    val icon: Int,
    val title: String,
    val body: String,
    val time: Long,
    val target: Any,
)
