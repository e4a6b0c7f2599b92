/*
 * Smoothly scrolls a LazyList to its last item.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlin.ranges.coerceAtLeast

suspend fun scrollToLastItem(articleListState: LazyListState) {
    // With no items, 0 - 1 = -1 is raised to 0, so the index is never negative.
    val lastIdx = (articleListState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    articleListState.animateScrollToItem(lastIdx)
}
