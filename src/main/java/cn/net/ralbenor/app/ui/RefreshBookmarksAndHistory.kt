/*
 * Reloads bookmarks and reading history: local bookmarks are first synced with the backend, both
 * lists then get local likes applied, and a fixed banner is posted last.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun refreshBookmarksAndHistory(
    context: Context,
    isRefreshingBookmarks: MutableState<Boolean>,
    bookmarks: MutableState<List<MinduArticle>>,
    readingHistory: MutableState<List<MinduArticle>>,
    bookmarksRefreshBanner: MutableState<String?>,
) {
    isRefreshingBookmarks.value = true
    val localBookmarks = MinduRepository.loadBookmarks(context)
    // Likes are applied after syncing, so the synced copy still carries the local like state.
    bookmarks.value = MinduRepository.applyLocalLikes(
        context,
        MinduRepository.syncBookmarksWithBackend(context, localBookmarks)
    )
    readingHistory.value = MinduRepository.applyLocalLikes(context, MinduRepository.loadHistory(context))
    isRefreshingBookmarks.value = false
    bookmarksRefreshBanner.value = "页面内容更新成功"
}
