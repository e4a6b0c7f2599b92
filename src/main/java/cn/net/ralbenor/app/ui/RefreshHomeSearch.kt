/*
 * Re-runs the home search for the current query text, replacing the results only on success and
 * then posting a banner paired with 0.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

import kotlin.Pair

private suspend fun refreshHomeSearch(
    isHomeSearching: MutableState<Boolean>,
    homeSearchQuery: MutableState<String>,
    context: Context,
    homeSearchResults: MutableState<List<MinduArticle>>,
    refreshSuccessBanner: MutableState<Pair<String, Int>?>
) {
    isHomeSearching.value = true
    // The query is read when this line runs, and on failure the onSuccess block is skipped, so the
    // earlier results stay shown.
    val res = MinduRepository.fetchArticles(
        0,
        1,
        20,
        homeSearchQuery.value
    ).onSuccess { results ->
        homeSearchResults.value = MinduRepository.applyLocalLikes(context, results)
    }
    isHomeSearching.value = false
    // Set only when the fetch succeeded.
    if (res.isSuccess) refreshSuccessBanner.value = "搜索内容更新成功" to 0
}
