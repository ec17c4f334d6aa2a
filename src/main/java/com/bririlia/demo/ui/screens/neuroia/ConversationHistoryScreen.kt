/*
 * Shows the NeuroIA conversation list and lets the user reopen or delete each entry. The screen
 * builds a ConversationHistoryViewModel from the app container's conversations, then collects its
 * items and status flows to choose between the loading, empty or list views. Tapping a card
 * navigates to NeuroIaChat with that conversation's mode and id. The trash button only records the
 * item in pendingDelete, and the confirmation dialog is what calls vm.delete. Its wording depends
 * on whether the item is only on this phone and whether the view model keeps conversations in the
 * account.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.core.model.ConversationOverview
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.ui.components.EmptyState
import com.bririlia.demo.ui.components.ErrorNotice
import com.bririlia.demo.ui.components.LoadingState
import com.bririlia.demo.ui.components.PrimaryButton
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.PsicoScreen
import com.bririlia.demo.ui.components.PsicoTopBar
import com.bririlia.demo.ui.components.RoundAssetButton
import com.bririlia.demo.ui.navigation.Navigator
import com.bririlia.demo.ui.navigation.NeuroIaChat
import com.bririlia.demo.ui.navigation.LocalAppContainer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Nombre corto del tipo de conversación para el historial. */
fun NeuroIaMode.historyLabel(): String = when (this) {
    // Any mode not listed here falls through to the generic "Conversación" label, so adding a mode
    // without a branch still compiles and shows that label.
    NeuroIaMode.GROUNDING -> "Pausa consciente"
    NeuroIaMode.BREATHING -> "Respiración"
    NeuroIaMode.JOURNAL_REFLECTION -> "Reflexión de diario"
    NeuroIaMode.EXPOSURE_SUPPORT -> "Apoyo para tu reto"
    NeuroIaMode.HUMAN_CONNECTION -> "Hablar con alguien"
    else -> "Conversación"
}

/** Fecha corta legible a partir de un instante. */
private fun dateLabel(updatedAt: Long): String =
    SimpleDateFormat("d MMM, H:mm", Locale.forLanguageTag("es")).format(Date(updatedAt))

/**
 * Historial de conversaciones de NeuroIA. Permite continuar
 * una conversación (se abre en el chat con su id) o eliminarla, siempre con
 * confirmación. Las conversaciones se guardan en el teléfono y, si hay sesión,
 * también en la cuenta; estando sin cuenta se avisa con claridad.
 */
@Composable
fun ConversationHistoryScreen(navigator: Navigator) {
    // The container comes from a composition local and supplies the conversations dependency to
    // the factory below.
    val container = LocalAppContainer.current
    // The factory's initializer runs only when no ConversationHistoryViewModel exists yet for the
    // current ViewModelStoreOwner, so later recompositions reuse the same instance.
    val vm: ConversationHistoryViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // El SavedStateHandle se crea aunque este ViewModel no lo use.
                createSavedStateHandle()
                ConversationHistoryViewModel(container.conversations)
            }
        },
    )
    // items is nullable; null means nothing has loaded yet, and the when block below treats it as
    // loading.
    val items by vm.items.collectAsStateWithLifecycle()
    val state by vm.status.collectAsStateWithLifecycle()
    // Holds the conversation waiting for confirmation; while it is non-null the AlertDialog at the
    // end is shown. Because it uses remember, it does not survive activity recreation.
    var pendingDelete by remember { mutableStateOf<ConversationOverview?>(null) }

    // The bottom "Nueva conversación" button opens the chat with fresh = true and no conversation
    // id, unlike a card tap.
    PsicoScreen(
        title = "Tus conversaciones",
        topBar = { PsicoTopBar(title = "Tus conversaciones", onBack = navigator::back) },
        bottomBar = {
            PrimaryButton(
                text = "Nueva conversación",
                onClick = {
                    navigator.go(NeuroIaChat(fresh = true))
                },
            )
        },
    ) {
        Spacer(Modifier.height(4.dp))
        // The storage hint depends only on vm.keepsInAccount and is shown even while the list is
        // loading.
        Text(
            if (vm.keepsInAccount) {
                "Se guardan en tu cuenta: las encuentras al volver a entrar, también desde otro teléfono."
            } else {
                "Sin cuenta, tus conversaciones se guardan solo en este teléfono."
            },
            style = BririLiaTextStyles.bodySmall,
            color = BririLiaColors.lavender,
        )
        // The notice line appears only when the status carries a message.
        state.notice?.let { msg ->
            Spacer(Modifier.height(10.dp))
            Text(msg, style = BririLiaTextStyles.bodySmall, color = BririLiaColors.pale)
        }
        // When the account can't be reached, the error sits above the list rather than replacing
        // it, so locally saved items stay visible. Retry calls vm.refresh.
        if (state.accountUnreachable) {
            Spacer(Modifier.height(10.dp))
            ErrorNotice(
                message = "No pudimos actualizar desde tu cuenta. Te mostramos lo guardado en este teléfono.",
                onRetry = vm::refresh,
            )
        }
        Spacer(Modifier.height(14.dp))

        // The delegated items property can't be smart-cast, so it is copied to a local to let the
        // null check narrow it for the branches below.
        val list = items
        when {
            // An empty list while a refresh is running still counts as loading, so the empty state
            // never shows before the refresh ends.
            list == null || (list.isEmpty() && state.refreshing) ->
                LoadingState("Cargando tus conversaciones…")
            // This branch is reached only when the list is empty and not refreshing, because the
            // null case was handled above.
            list.isEmpty() -> {
                EmptyState(
                    title = "Todavía no tienes conversaciones",
                    body = "Cuando hables con NeuroIA, aparecerán aquí para que puedas continuarlas.",
                )
            }
            else -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Every conversation is laid out at once inside a plain Column. A card tap
                    // passes item.mode.wire and item.id so the chat reopens that exact
                    // conversation.
                    list.forEach { item ->
                        PsicoCard(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                // Se abre esa conversación para continuarla.
                                navigator.go(
                                    NeuroIaChat(mode = item.mode.wire, conversationId = item.id),
                                )
                            },
                            padding = 14.dp,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // A blank title, including one made only of spaces, is
                                    // replaced with a generic label.
                                    Text(
                                        item.title.ifBlank { "Conversación con NeuroIA" },
                                        style = BririLiaTextStyles.cardTitle,
                                        color = BririLiaColors.pale,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Spacer(Modifier.height(2.dp))
                                    // listOfNotNull drops the null third entry, so the local-only
                                    // tag appears only when onlyOnThisPhone is true. The date uses
                                    // "d MMM, H:mm" in Spanish, with an unpadded day and a 24-hour
                                    // hour. This gives "<label> · <date>" or "<label> · <date> ·
                                    // solo en este teléfono".
                                    Text(
                                        listOfNotNull(
                                            item.mode.historyLabel(),
                                            dateLabel(item.updatedAt),
                                            if (item.onlyOnThisPhone) "solo en este teléfono" else null,
                                        ).joinToString(" · "),
                                        style = BririLiaTextStyles.bodySmall,
                                        color = BririLiaColors.lavender,
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                // Tapping the trash button doesn't delete anything. It stores the
                                // item in pendingDelete, which opens the confirmation dialog.
                                RoundAssetButton(
                                    res = R.drawable.ui_btn_trash,
                                    label = "Eliminar conversación",
                                    onClick = { pendingDelete = item },
                                    size = 36.dp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirmación obligatoria antes de borrar.
    val toDelete = pendingDelete
    // The dialog reads the local toDelete rather than pendingDelete. The confirm lambda clears
    // pendingDelete first and still has the captured item's id to pass to vm.delete.
    if (toDelete != null) {
        // The message says the deletion is device-only when the item is flagged local or the
        // account isn't used. Otherwise it warns that the deletion reaches the account and all
        // phones. Dismissing or cancelling only clears pendingDelete.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Eliminar conversación") },
            text = {
                Text(
                    if (toDelete.onlyOnThisPhone || !vm.keepsInAccount) {
                        "Se eliminará de este teléfono. No se puede deshacer."
                    } else {
                        "Se eliminará de tu cuenta y de todos tus teléfonos. No se puede deshacer."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        vm.delete(toDelete.id)
                    },
                ) { Text("Eliminar", color = BririLiaColors.errorText) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancelar") }
            },
            containerColor = BririLiaColors.cardSolid,
        )
    }
}
