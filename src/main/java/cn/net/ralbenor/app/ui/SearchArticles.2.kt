/*
 * Runs one article search for the given text, raising a busy flag and a has-searched flag before
 * fetching.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun searchArticles(
    trimmed: String,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    context: Context,
    searchResults: MutableState<List<MinduArticle>>
) {
    isSearching.value = true
    hasSearched.value = true
    // A failure clears the results to an empty list instead of keeping the old ones, and
    // hasSearched stays true.
    MinduRepository.fetchArticles(0, 1, 20, trimmed)
        .onSuccess { results -> searchResults.value = MinduRepository.applyLocalLikes(context, results) }
        .onFailure { searchResults.value = emptyList() }
    isSearching.value = false
}
