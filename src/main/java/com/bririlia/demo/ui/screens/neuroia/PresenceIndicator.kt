package com.bririlia.demo.ui.screens.neuroia

/**
 * Which of the four presence statuses is shown.
 */
enum class PresenceIndicator {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes both.
     */
    OFF,
    SEARCHING,
    PRESENT,
    AWAY,
}
