package com.bririlia.demo.ui.screens.neuroia

/** Backend status of the history screen. */
data class HistoryStatus(
    val refreshing: Boolean = false,
    /** True when the list could not be refreshed from the account. */
    val accountUnreachable: Boolean = false,
    /** A user-facing note after a delete — may mean "pending account". */
    val notice: String? = null
)
