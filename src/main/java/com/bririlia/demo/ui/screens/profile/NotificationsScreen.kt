/*
 * Shows the user's notification list and lets them clear it. The view model is built from the app
 * container's settings, support and activities, and its items flow drives the screen: null draws
 * only the header, an empty list adds an empty-state message, and otherwise each notification
 * becomes a tappable card that navigates to its target. The trash button in the top bar sets a
 * local flag that opens a confirmation dialog, and only confirming calls clear on the model.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.AssetImage
import com.bririlia.demo.ui.components.EmptyState
import com.bririlia.demo.ui.components.MainTab
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.navigation.LocalAppContainer
import com.bririlia.demo.ui.navigation.Navigator

@Composable
fun NotificationsScreen(navigator: Navigator) {
    val container = LocalAppContainer.current
    // The initializer runs only when the current ViewModelStoreOwner has no NotificationsViewModel
    // yet, so later recompositions reuse the same instance and its state.
    val model: NotificationsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                NotificationsViewModel(container.settings, container.support, container.activities)
            }
        },
    )
    val items by model.items.collectAsStateWithLifecycle()
    // Held with remember, so the dialog flag survives recomposition but not recreation of the
    // activity.
    var confirmClear by remember { mutableStateOf(false) }
    PsicoScreen(
        "Notificaciones",
        topBar = {
            PsicoTopBar(onBack = { navigator.back() }) {
                RoundAssetButton(R.drawable.ui_btn_trash, "Borrar notificaciones", onClick = { confirmClear = true })
            }
        },
    ) {
        Text("Notificaciones", style = BririLiaTextStyles.title, color = BririLiaColors.pale, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Text("Aquí te mantenemos al día.", style = BririLiaTextStyles.subtitle, color = BririLiaColors.lavender, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))

        // A null list leaves the content lambda early, so only the title and subtitle are drawn.
        // The dialog below is outside this lambda and can still appear.
        val list = items ?: return@PsicoScreen
        // An empty list still reaches the Column below, which then renders nothing.
        if (list.isEmpty()) {
            EmptyState(
                title = "Nada nuevo por ahora",
                body = "Verás aquí el estado de tus solicitudes de apoyo y tus logros.",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // On tap, a target that is a MainTab switches tabs through navigator.tab; any other
            // target is pushed with navigator.go.
            list.forEach { notification ->
                PsicoCard(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        when (val target = notification.target) {
                            is MainTab -> navigator.tab(target)
                            else -> navigator.go(target)
                        }
                    },
                    padding = 14.dp,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AssetImage(notification.icon, null, Modifier.size(50.dp))
                        Spacer(Modifier.width(14.dp))
                        // The weight makes the title and body take the remaining width, which
                        // keeps the timestamp pinned to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(notification.title, style = BririLiaTextStyles.cardTitle, color = BririLiaColors.pale)
                            Text(notification.body, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.lavender)
                        }
                        Text(relativeTime(notification.time), style = BririLiaTextStyles.label, color = BririLiaColors.lavender)
                    }
                }
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            containerColor = BririLiaColors.cardSolid,
            confirmButton = { TextButton(onClick = { confirmClear = false; model.clear() }) { Text("Borrar todo", color = BririLiaColors.pale) } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancelar", color = BririLiaColors.lavender) } },
            title = { Text("Borrar notificaciones", color = BririLiaColors.pale) },
            text = { Text("Se limpiará la lista de notificaciones.", color = BririLiaColors.lavender) },
        )
    }
}

/**
 * Converts elapsed milliseconds to whole minutes with truncating integer division, then picks one
 * unit. For example, 90 minutes gives "1 h" and 3000 minutes gives 3000 / 1440 = "2 d". A time in
 * the future makes the minute count negative, which falls into the first branch and shows "Ahora".
 * Exactly 5 minutes shows "5 min".
 */
fun relativeTime(time: Long, now: Long = System.currentTimeMillis()): String {
    val minutes = (now - time) / 60_000
    return when {
        minutes < 5 -> "Ahora"
        minutes < 60 -> "$minutes min"
        minutes < 24 * 60 -> "${minutes / 60} h"
        else -> "${minutes / (24 * 60)} d"
    }
}
