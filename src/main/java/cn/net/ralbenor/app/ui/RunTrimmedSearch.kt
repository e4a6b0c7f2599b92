/*
 * Searches with an already trimmed query, holds isSearching true while the fetch runs, and stores
 * the results with local likes applied.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun runTrimmedSearch(
    trimmed: String,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    context: Context,
    searchResults: MutableState<List<MinduArticle>>,
) {
    isSearching.value = true
    // Set before the fetch and never reset here, so it stays true even when the fetch fails.
    hasSearched.value = true
    val res = MinduRepository.fetchArticles(
        0,
        1,
        20,
        trimmed,
    )
    res.onSuccess { list -> searchResults.value = MinduRepository.applyLocalLikes(context, list) }
    res.onFailure { _ -> searchResults.value = emptyList() }
    isSearching.value = false
}
