/*
 * Runs a home-screen search with an already trimmed query, keeping isHomeSearching true while the
 * fetch runs and writing the results, with local likes applied, into homeSearchResults.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun runHomeTrimmedSearch(
    trimmed: String,
    isHomeSearching: MutableState<Boolean>,
    hasHomeSearched: MutableState<Boolean>,
    context: Context,
    homeSearchResults: MutableState<List<MinduArticle>>,
) {
    isHomeSearching.value = true
    hasHomeSearched.value = true
    val res = MinduRepository.fetchArticles(
        0,
        1,
        20,
        trimmed,
    )
    res.onSuccess { list -> homeSearchResults.value = MinduRepository.applyLocalLikes(context, list) }
    // A failed fetch empties the list rather than keeping earlier results.
    res.onFailure { _ -> homeSearchResults.value = emptyList() }
    isHomeSearching.value = false
}
