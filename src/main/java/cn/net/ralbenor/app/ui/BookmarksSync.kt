/*
 * Syncs non-empty bookmarks with the backend, then reapplies local likes to the result before
 * storing it back.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun bookmarksSync(
    context: Context,
    bookmarks: MutableState<List<MinduArticle>>
) {
    // Empty bookmarks skip the network call entirely.
    if (bookmarks.value.isNotEmpty()) {
        val synced = MinduRepository.syncBookmarksWithBackend(context, bookmarks.value)
        bookmarks.value = MinduRepository.applyLocalLikes(context, synced)
    }
}
