/*
 * Runs a search for the current query, sets the results with local likes applied, or sets an empty
 * list if the fetch fails.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun searchArticles(
    isSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    context: Context,
    searchResults: MutableState<List<MinduArticle>>,
    searchRefreshBanner: MutableState<String?>
) {
    isSearching.value = true
    // The query is read once, so later edits do not affect this request.
    val query = searchQuery.value
    MinduRepository.fetchArticles(0, 1, 20, query)
        .onSuccess { results ->
            searchResults.value = MinduRepository.applyLocalLikes(context, results)
        }
        .onFailure { searchResults.value = emptyList() }
    // Both outcomes reach here, so the flag is cleared and the banner is set even after a failure.
    isSearching.value = false
    searchRefreshBanner.value = "搜索结果已更新"
}
