/*
 * Defines a file-private suspending function that does nothing and returns Unit.
 */
package com.bririlia.demo.ui.screens.staff

private suspend fun staffEmptyAction() = Unit
