/*
 * Animates the home list back to its first item, so it must run inside a coroutine.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollHomeListToTop(homeListState: LazyListState) {
    homeListState.animateScrollToItem(0)
}
