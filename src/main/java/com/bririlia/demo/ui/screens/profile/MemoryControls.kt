/*
 * Shows a profile card where a non-anonymous user can switch stored memories on or off, list them,
 * and correct, delete or add entries. The composable keeps its UI state in remembered MutableState
 * holders and passes those same holders to memoryRefresh and action. Those functions write server
 * results or an error notice back into the holders, so Compose redraws. Each change made through
 * action sets busy, runs the given suspend call and, on success, reloads the list through
 * memoryRefresh. memoryLabel and memoryChoices map kind strings to display labels and to fixed
 * answer options.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.AppContainer
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.data.network.ApiError
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.network.dto.MemoriesDto
import com.bririlia.demo.data.network.dto.MemoryDto
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.navigation.LocalAppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MemoryControls(privateMode: Boolean) {
    val container = LocalAppContainer.current
    // Anonymous profiles get nothing rendered and no load is started, because this return comes
    // before LaunchedEffect.
    if (container.profile.isAnonymous) return
    val scope = rememberCoroutineScope()
    // Keyed on apiClient, so a new client discards the list loaded through the old one; it stays
    // null until the first load succeeds.
    val memories = remember(container.apiClient) { mutableStateOf<MemoriesDto?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<MemoryDto?>(null) }
    // kind starts at "goal", which has no fixed choices, so the form first shows a free text
    // field.
    val kind = remember { mutableStateOf("goal") }
    val value = remember { mutableStateOf("") }

    // Runs once per apiClient; a failed load leaves memories null, so the card stays hidden and
    // only notice changes.
    LaunchedEffect(container.apiClient) {
        memoryRefresh(container, memories, notice)
    }
    val loaded = memories.value
    // Hidden while nothing is loaded, or when memories are unavailable, disabled and none exist to
    // review; for example available=false, enabled=true with an empty list still shows, so the
    // user can turn it off.
    if (loaded == null || (!loaded.available && loaded.memories.isEmpty() && !loaded.enabled)) return
    PsicoCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        Text(
            "Gestionar mis datos",
            color = BririLiaColors.pale,
            style = BririLiaTextStyles.cardTitle,
        )
        Text(
            "Si lo activas, NeuroIA conserva preferencias que expreses con claridad " +
                "y los recuerdos que añadas aquí, para futuras conversaciones. Caducan " +
                "en un máximo de 90 días; los datos con fechas relativas, en un día. Puedes " +
                "corregirlos o eliminarlos. Al desactivar se borran. No se usan para entrenar una IA compartida.",
            color = BririLiaColors.lavender,
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("Usar recuerdos", color = BririLiaColors.pale)
            Switch(
                checked = loaded.enabled,
                enabled = !busy.value && !privateMode && (loaded.available || loaded.enabled),
                onCheckedChange = { checked ->
                    action(scope, busy, container, memories, notice) {
                        saveMemorySettings(container, checked)
                    }
                },
            )
        }
        if (privateMode) {
            Text("La sesión privada no utiliza ni crea recuerdos.", color = BririLiaColors.lavender)
        }
        if (!loaded.available) {
            Text(
                "El uso de recuerdos está pausado. Puedes revisar y eliminar los anteriores.",
                color = BririLiaColors.lavender,
            )
        }
        // Shows the last error from a load or a change; a successful refresh clears it.
        notice.value?.let { Text(it, color = BririLiaColors.warning) }
        // Toggling also reloads, so opening the list shows fresh data; this launch does not go
        // through action and so does not set busy.
        TextButton(
            onClick = {
                expanded.value = !expanded.value
                scope.launch { memoryRefresh(container, memories, notice) }
            },
            enabled = !busy.value,
        ) { Text("Ver recuerdos y propósito") }
        val items = memories.value
        if (expanded.value && items != null) {
            if (items.memories.isEmpty()) {
                Text("No hay recuerdos guardados.", color = BririLiaColors.lavender)
            }
            items.memories.forEach { item ->
                Text(
                    "${memoryLabel(item.kind)}: ${item.value}",
                    color = BririLiaColors.pale,
                )
                Text(
                    "Declarado por ti · ${item.createdAt.take(10)} · vence ${item.expiresAt.take(10)}",
                    color = BririLiaColors.lavender,
                    style = BririLiaTextStyles.label,
                )
                Row(verticalAlignment = Alignment.Top) {
                    // Correcting copies the entry into the form state and sets selected, which
                    // hides the kind buttons below so the kind cannot change while editing.
                    TextButton(
                        onClick = {
                            selected.value = item
                            kind.value = item.kind
                            value.value = item.value
                        },
                        enabled = !busy.value && !privateMode && items.available,
                    ) { Text("Corregir") }
                    // Deletion stays possible while memories are paused or private mode is on,
                    // matching the paused notice about removing earlier entries.
                    TextButton(
                        onClick = {
                            action(scope, busy, container, memories, notice) {
                                forgetOneMemory(container, item)
                            }
                        },
                        enabled = !busy.value,
                    ) { Text("Eliminar") }
                }
            }
            // The add/edit form appears only when memories are enabled, available and the session
            // is not private.
            if (items.enabled && items.available && !privateMode) {
                if (selected.value == null) {
                    Row(verticalAlignment = Alignment.Top) {
                        listOf("goal", "user_fact", "pending").forEach { item ->
                            TextButton(
                                onClick = { kind.value = item; value.value = "" },
                            ) { Text(memoryLabel(item)) }
                        }
                    }
                }
                // Kinds with fixed answers show one button per option instead of free text; goal,
                // user_fact and pending all fall to the text field, so options appear only when
                // correcting an entry of another kind.
                val choices = memoryChoices(kind.value)
                if (choices.isNotEmpty()) {
                    Column {
                        choices.forEach { option ->
                            TextButton(
                                onClick = { value.value = option },
                            ) { Text(option) }
                        }
                    }
                } else {
                    OutlinedTextField(
                        value = value.value,
                        onValueChange = { value.value = it.take(180) },
                        label = { Text(memoryLabel(kind.value)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Text(
                    "Guarda solo algo que afirmas sobre ti. Las preguntas, " +
                        "hipótesis y citas no se guardan como hechos.",
                    color = BririLiaColors.lavender,
                )
                TextButton(
                    onClick = {
                        action(scope, busy, container, memories, notice) {
                            // The state holders themselves are passed rather than their values, so
                            // saveNewMemory reads them when it runs.
                            saveNewMemory(container, kind, value, selected)
                        }
                    },
                    enabled = value.value.isNotBlank() && !busy.value,
                ) { Text("Guardar") }
            }
            TextButton(
                onClick = {
                    action(scope, busy, container, memories, notice) {
                        forgetAllMemories(container)
                    }
                },
                enabled = !busy.value && items.memories.isNotEmpty(),
            ) { Text("Eliminar todos estos datos") }
        }
    }
}

/**
 * Loads the memory list into memories; on failure memories keeps its previous value and only
 * notice is set.
 */
internal suspend fun memoryRefresh(
    container: AppContainer,
    memories: MutableState<MemoriesDto?>,
    notice: MutableState<String?>,
) {
    // Any throwable from the call, including one from api() itself, becomes a Failure via
    // ApiError.from.
    val result = try {
        ApiResult.Success(container.apiClient.api().memories())
    } catch (e: Throwable) {
        ApiResult.Failure(ApiError.from(e))
    }
    when (result) {
        is ApiResult.Success -> {
            memories.value = result.value
            // Clearing notice on success hides an earlier error message.
            notice.value = null
        }
        is ApiResult.Failure -> {
            notice.value = "No pude consultar tus recuerdos. Inténtalo cuando tengas conexión."
        }
    }
}

// Runs one change at a time; refreshes the list on success and always clears the busy flag.
private fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    container: AppContainer,
    memories: MutableState<MemoriesDto?>,
    notice: MutableState<String?>,
    work: suspend () -> Unit,
) {
    // busy is set synchronously before launching, so of two quick taps on the main thread only the
    // first runs, even before recomposition disables the buttons.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val result = try {
                // The value of work is ignored; only whether it throws decides success.
                work()
                ApiResult.Success(Unit)
            } catch (e: Throwable) {
                ApiResult.Failure(ApiError.from(e))
            }
            when (result) {
                is ApiResult.Success -> memoryRefresh(container, memories, notice)
                is ApiResult.Failure -> {
                    notice.value =
                        "No pude guardar el cambio. Revisa la conexión y usa una afirmación propia, sin preguntas, citas ni instrucciones."
                }
            }
        } finally {
            // Resets busy even when memoryRefresh throws or the coroutine is cancelled, so the
            // buttons do not stay disabled.
            busy.value = false
        }
    }
}

/**
 * Unknown kinds fall back to a generic label instead of failing.
 */
private fun memoryLabel(kind: String): String = when (kind) {
    "goal" -> "Objetivo"
    "user_fact" -> "Hecho"
    "pending" -> "Pendiente"
    "exercises" -> "Ejercicios"
    "length" -> "Extensión"
    "address" -> "Trato"
    "interaction" -> "Acompañamiento"
    else -> "Recuerdo"
}

/**
 * Only these four kinds have fixed answers; an empty list tells the form to use a text field.
 */
private fun memoryChoices(kind: String): List<String> = when (kind) {
    "length" -> listOf("breve", "detallada")
    "address" -> listOf("vos", "tú", "usted")
    "exercises" -> listOf("ofrecer", "evitar")
    "interaction" -> listOf("escuchar", "explorar opciones", "practicar")
    else -> emptyList()
}
