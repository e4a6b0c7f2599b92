/*
 * Suspends while the pager animates back to the given page index.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.pager.PagerState

/** [StickySevenCarouselBanner] 中以动画滚动到上一页。 */
suspend fun scrollToPrevPage(pagerState: PagerState, prev: Int) {
    pagerState.animateScrollToPage(prev)
}
