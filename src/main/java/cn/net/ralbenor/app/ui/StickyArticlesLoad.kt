/*
 * Fetches sticky articles into state; a failure or an empty result leaves the current list
 * untouched.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun stickyArticlesLoad(
    stickyArticles: MutableState<List<MinduArticle>>
) {
    MinduRepository.fetchStickyArticles().onSuccess { sticky ->
        if (sticky.isNotEmpty()) stickyArticles.value = sticky
    }
}
