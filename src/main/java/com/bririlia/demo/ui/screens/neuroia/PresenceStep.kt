/*
 * Steps PresenceAccess.next returns, declared in the order its checks run.
 */
package com.bririlia.demo.ui.screens.neuroia

enum class PresenceStep {
    NO_CAMERA,
    EXPLAIN,
    ASK_PERMISSION,
    OPEN_SETTINGS,
    START,
}
