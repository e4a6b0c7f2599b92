/*
 * Reloads the bookmark and reading-history lists in a coroutine, reporting progress and a
 * completion message through Compose state holders owned by the caller.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun refreshBookmarks(
    context: Context,
    isRefreshingBookmarks: MutableState<Boolean>,
    bookmarks: MutableState<List<MinduArticle>>,
    readingHistory: MutableState<List<MinduArticle>>,
    bookmarksRefreshBanner: MutableState<String?>
) {
    isRefreshingBookmarks.value = true
    // Bookmarks go through a local load, then a backend sync, then a local-likes overlay, while
    // history below skips the sync step.
    bookmarks.value = MinduRepository.applyLocalLikes(
        context,
        MinduRepository.syncBookmarksWithBackend(
            context,
            MinduRepository.loadBookmarks(context)
        )
    )
    readingHistory.value = MinduRepository.applyLocalLikes(
        context,
        MinduRepository.loadHistory(context)
    )
    isRefreshingBookmarks.value = false
    bookmarksRefreshBanner.value = "页面内容更新成功"
}
