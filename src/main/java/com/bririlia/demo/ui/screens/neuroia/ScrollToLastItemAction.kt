/*
 * Suspending scroll of the chat list, via scrollFollow, to its last item.
 */
package com.bririlia.demo.ui.screens.neuroia

import androidx.compose.foundation.lazy.LazyListState
import com.bririlia.demo.ui.components.ChatScrollFollow

internal class ScrollToLastItemAction(
    private val scrollFollow: ChatScrollFollow,
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        // An empty list gives index -1, which is passed on unchanged.
        val index = listState.layoutInfo.totalItemsCount - 1
        scrollFollow.scrollTo(
            listState,
            index,
            true,
        )
    }
}
