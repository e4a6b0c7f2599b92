package cn.net.ralbenor.app.ui

import android.content.Context
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun syncBookmarks(
    context: Context,
    bookmarks: androidx.compose.runtime.MutableState<List<MinduArticle>>,
) {
    // An empty list skips both the backend sync and the like hydration.
    if (bookmarks.value.isNotEmpty()) {
        // Local likes are applied after syncing, so the stored bookmarks carry them.
        bookmarks.value = MinduRepository.applyLocalLikes(
            context,
            MinduRepository.syncBookmarksWithBackend(context, bookmarks.value)
        )
    }
}
