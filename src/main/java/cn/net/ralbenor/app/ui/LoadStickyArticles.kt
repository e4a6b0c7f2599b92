/*
 * Fetches sticky articles and, on success with a non-empty list, publishes them with local likes
 * applied.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun loadStickyArticles(
    context: Context,
    stickyArticles: MutableState<List<MinduArticle>>,
) {
    MinduRepository.fetchStickyArticles()
        .onSuccess { list ->
            if (list.isNotEmpty()) {
                stickyArticles.value = MinduRepository.applyLocalLikes(context, list)
            }
        }
}
