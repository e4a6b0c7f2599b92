/*
 * Suspends while the pager animates forward to the given page index.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.pager.PagerState

/** [StickySevenCarouselBanner] 中以动画滚动到下一页。 */
suspend fun scrollToNextPage(pagerState: PagerState, next: Int) {
    pagerState.animateScrollToPage(next)
}
