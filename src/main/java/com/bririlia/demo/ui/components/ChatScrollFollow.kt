package com.bririlia.demo.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
