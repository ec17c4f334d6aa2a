/*
 * Exception carrying a user-facing message, flagged when access was denied.
 */
package com.bririlia.demo.ui.screens.staff

class StaffFailure(message: String, val denied: Boolean = false) : Exception(message)
