package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas used by the delete-conversation dialog of the history screen.
internal val historyDeleteConfirmText: @Composable RowScope.() -> Unit = {
    Text("Eliminar")
}

/**
 * Separate copy of the chat screen's "Cancelar" lambda.
 */
internal val historyDeleteCancelText: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

/**
 * Unicode escapes give ¿ and ó while keeping the source ASCII.
 */
internal val historyDeleteTitle: @Composable () -> Unit = {
    Text("\u00bfEliminar esta conversaci\u00f3n?")
}
