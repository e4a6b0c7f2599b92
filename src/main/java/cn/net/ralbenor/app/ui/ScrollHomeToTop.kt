/*
 * Animates the home list back to its first item, suspending until the scroll completes.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollHomeToTop(homeListState: LazyListState) {
    homeListState.animateScrollToItem(0)
}
