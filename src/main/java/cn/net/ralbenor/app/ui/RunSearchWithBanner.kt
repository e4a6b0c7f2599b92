/*
 * Searches with the current text of searchQuery, writes the results through the passed Compose
 * states, and posts a fixed banner once the fetch returns.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun runSearchWithBanner(
    isSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    context: Context,
    searchResults: MutableState<List<MinduArticle>>,
    searchRefreshBanner: MutableState<String?>,
) {
    isSearching.value = true
    val res = MinduRepository.fetchArticles(0, 1, 20, searchQuery.value)
    res.onSuccess { searchResults.value = MinduRepository.applyLocalLikes(context, it) }
    // A failed fetch empties the list instead of leaving earlier results on screen.
    res.onFailure { searchResults.value = emptyList() }
    isSearching.value = false
    searchRefreshBanner.value = "搜索结果已更新"
}
