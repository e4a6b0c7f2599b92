package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend inline fun scrollToPill(
    pillIndex: Int,
    listState: LazyListState,
) {
    // Scroll the channel row so that the pill just before this one stays visible
    val previousPillIndex = pillIndex - 1
    // Clamped at zero: pillIndex 0 gives target 0, while 5 gives 4.
    val target = if (previousPillIndex < 0) {
        0
    } else {
        previousPillIndex
    }
    listState.animateScrollToItem(target, 0)
}
