/*
 * Holds fixed composable lambdas as top-level values, so each is created once and every use on the
 * chat screen shares the same instance.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.ThinkingIndicator

// Composable lambdas used by the chat screen's buttons, list items and dialogs.
internal val listenButtonText: @Composable RowScope.() -> Unit = {
    Text("Escuchar")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
 * passed directly as a button's content.
 */
internal val thinkOptionsButtonText: @Composable RowScope.() -> Unit = {
    Text("Pensar opciones")
}

internal val practiceButtonText: @Composable RowScope.() -> Unit = {
    Text("Practicar")
}

/**
 * The LazyItemScope receiver matches the content of a lazy list item, so this can be handed
 * straight to item().
 */
internal val thinkingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    ThinkingIndicator()
}

internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

internal val backToLastMessageText: @Composable RowScope.() -> Unit = {
    Text("Volver al \u00faltimo mensaje")
}

internal val viewPendingMessageText: @Composable RowScope.() -> Unit = {
    Text("Ver mensaje pendiente")
}

internal val deleteConversationConfirmText: @Composable RowScope.() -> Unit = {
    Text("Borrar")
}

internal val deleteConversationCancelText: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

/**
 * Takes no receiver, matching a dialog title slot rather than a button's row content.
 */
internal val deleteConversationTitle: @Composable () -> Unit = {
    Text("\u00bfBorrar esta conversaci\u00f3n?")
}

/**
 * Unlike the other labels, this sets its own pale color and small body style instead of inheriting
 * the button's content color and text style.
 */
internal val turnCameraOffText: @Composable RowScope.() -> Unit = {
    Text(
        "Apagar",
        color = BririLiaColors.pale,
        style = BririLiaTextStyles.bodySmall
    )
}
