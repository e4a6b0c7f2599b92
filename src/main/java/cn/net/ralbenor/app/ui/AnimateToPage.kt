/*
 * Animates the pager to the page at idx, suspending until the scroll ends.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
private suspend fun PagerState.animateToPage(idx: Int) { animateScrollToPage(idx) }
