/*
 * Animates the shelf list so that the entry ahead of a given pill comes to rest at the top.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyListState

// Scrolls so the item just before the pill sits at the top, never below index 0.
private suspend fun scrollShelfToChannelPill(pillLazyIndex: Int, listState: LazyListState) {
    // For example, pill 5 scrolls to item 4, and pill 0 stays at item 0.
    val itemIdx = (pillLazyIndex - 1).coerceAtLeast(0)
    listState.animateScrollToItem(itemIdx, 0)
}
