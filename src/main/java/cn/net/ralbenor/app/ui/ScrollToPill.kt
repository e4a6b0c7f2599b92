package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend inline fun scrollToPill(
    visibleLazyIndex: Int,
    listState: LazyListState,
) {
    // Scroll so that the item just above the pills row stays visible
    val pillsRowIndex = visibleLazyIndex - 1
    // Clamped at zero: visibleLazyIndex 0 gives target 0, while 5 gives 4.
    val target = if (pillsRowIndex < 0) {
        0
    } else {
        pillsRowIndex
    }
    listState.animateScrollToItem(target, 0)
}
