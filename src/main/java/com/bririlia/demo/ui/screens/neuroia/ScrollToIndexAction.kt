/*
 * Suspending scroll of the chat list, via scrollFollow, to an index built from before and failed.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.lazy.LazyListState
import com.bririlia.demo.ui.components.ChatScrollFollow

internal class ScrollToIndexAction(
    private val scrollFollow: ChatScrollFollow,
    private val listState: LazyListState,
    private val before: Int,
    private val failed: Int,
) {
    suspend operator fun invoke() {
        // Negative failed counts as zero: before 3, failed 2 gives 6; failed -1 gives 4.
        val index = before + 1 + failed.coerceAtLeast(0)
        scrollFollow.scrollTo(
            listState,
            index,
            false,
        )
    }
}
