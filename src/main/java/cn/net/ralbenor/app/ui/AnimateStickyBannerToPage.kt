/*
 * Wraps the pager's animated scroll so callers can move the banner to a page.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateStickyBannerToPage(pagerState: PagerState, idx: Int) {
    pagerState.animateScrollToPage(idx)
}
