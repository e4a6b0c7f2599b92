/*
 * Fetches the sticky articles and, only on a non-empty success, publishes them into the Compose
 * state with local likes applied.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun loadStickyArticles(
    context: Context,
    stickyArticles: MutableState<List<MinduArticle>>
) {
    val result = MinduRepository.fetchStickyArticles()
    result.onSuccess { list ->
        if (list.isNotEmpty()) {
            stickyArticles.value = MinduRepository.applyLocalLikes(context, list)
        }
    }
}
