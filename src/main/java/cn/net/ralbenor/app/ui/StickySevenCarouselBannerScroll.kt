/*
 * Starts an animated scroll of a Compose pager to the given page index.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage(
    pagerState: PagerState,
    idx: Int
) {
    pagerState.animateScrollToPage(idx)
}
