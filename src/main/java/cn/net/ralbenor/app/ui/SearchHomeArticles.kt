/*
 * Does the same work as searchArticles, but on the home screen's state holders: both flags go up,
 * then the results are replaced.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

private suspend fun searchHomeArticles(
    trimmed: String,
    isHomeSearching: MutableState<Boolean>,
    hasHomeSearched: MutableState<Boolean>,
    context: Context,
    homeSearchResults: MutableState<List<MinduArticle>>
) {
    isHomeSearching.value = true
    hasHomeSearched.value = true
    // Success overlays local likes on the fetched list, failure empties it, and isHomeSearching is
    // cleared in both cases.
    MinduRepository.fetchArticles(0, 1, 20, trimmed)
        .onSuccess { results -> homeSearchResults.value = MinduRepository.applyLocalLikes(context, results) }
        .onFailure { homeSearchResults.value = emptyList() }
    isHomeSearching.value = false
}
