package com.bririlia.demo.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Whether the conversation tracks the newest message on its own.
 */
class ChatScrollFollow {
    var following by mutableStateOf(true)
        /**
         * Only code in this module can change `following`; everywhere else reads it.
         */
        internal set

    /**
     * Set while [scrollTo] is mid-flight, so that scrolling it causes can be told apart from the
     * user's own.
     */
    internal var automatic = false

    /** The id of the newest user message already seen. */
    internal var seenUserId: String? = null

    /**
     * Animates [list] to [index] (clamped to 0), setting [following] to [follow] and keeping
     * [automatic] set for the duration of the scroll.
     */
    suspend fun scrollTo(
        list: LazyListState,
        index: Int,
        follow: Boolean,
    ) {
        following = follow
        automatic = true
        // `finally` clears `automatic` even when the animation is cancelled or interrupted, so
        // later user scrolls are not taken as automatic.
        try {
            // A negative index such as -1 becomes 0.
            list.animateScrollToItem(index.coerceAtLeast(0))
        } finally {
            automatic = false
        }
    }
}

/**
 * Seguimiento del último mensaje de un chat LazyColumn.
 *
 * Separamos dos ideas importantes:
 * - qué está pasando en ese momento el LazyListState observado durante un scroll real;
 * - si el usuario quiere seguir la conversación, y a partir de qué mensaje.
 *
 * El último mensaje mide distinto antes y después de completarse. Por eso, más que el texto,
 * se observa cuándo el Layout real confirma que todas las filas existen y recién entonces se
 * pide llegar hasta el ítem final. Los parámetros son los datos que realmente identifican una
 * novedad en la pantalla: cantidad de filas, último ítem y estado de streaming.
 */
@Composable
internal fun rememberChatScrollFollow(
    list: LazyListState,
    rows: Int,
    newestUserId: String,
    lastIsUser: Boolean,
    /**
     * Estado extra que cambia mientras la IA responde. Forma parte de las claves del segundo
     * efecto, así que cada cambio vuelve a comprobar si hay que bajar hasta el final.
     */
    busy: Boolean = false,
): ChatScrollFollow {
    // Un estado por lista; se crea de nuevo si cambia el LazyListState.
    val follow = remember(list) { ChatScrollFollow() }

    LaunchedEffect(list) {
        // Only real scrolls while automatic is off update following, which becomes true just when
        // the list cannot scroll further forward.
        snapshotFlow { list.isScrollInProgress to list.canScrollForward }.collect { (scrolling, canForward) ->
            if (scrolling && !follow.automatic) follow.following = !canForward
        }
    }

    LaunchedEffect(rows, newestUserId, lastIsUser, busy) {
        // A new user message counts only when its id differs from the last one seen and the final
        // row is the user's, so it scrolls even after the user left the bottom.
        val isNewUser = newestUserId != follow.seenUserId && lastIsUser
        // This is stored before the early return, so the same id never counts as new again when
        // other keys change.
        follow.seenUserId = newestUserId
        // Sin filas, o si el usuario dejó el final y no hay un mensaje suyo nuevo, no se desplaza.
        if (rows <= 0 || (!follow.following && !isNewUser)) return@LaunchedEffect
        // Esperar a que Compose confirme todos los ítems evita pedir el bottom sobre el layout
        // parcial del último mensaje.
        snapshotFlow { list.layoutInfo.totalItemsCount }.first { it == rows }
        // The last index is rows - 1, e.g. 12 rows scroll to index 11.
        follow.scrollTo(list, rows - 1, true)
    }

    return follow
}
