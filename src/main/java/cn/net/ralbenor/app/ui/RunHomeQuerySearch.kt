/*
 * Searches with the current text of homeSearchQuery, stores successful results with local likes
 * applied, then posts a banner on success.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun runHomeQuerySearch(
    isHomeSearching: MutableState<Boolean>,
    homeSearchQuery: MutableState<String>,
    context: Context,
    homeSearchResults: MutableState<List<MinduArticle>>,
    refreshSuccessBanner: MutableState<Pair<String, Int>?>,
) {
    isHomeSearching.value = true
    val res = MinduRepository.fetchArticles(0, 1, 20, homeSearchQuery.value)
    res.onSuccess { homeSearchResults.value = MinduRepository.applyLocalLikes(context, it) }
    isHomeSearching.value = false
    // The banner is a Pair of fixed text and an Int, set only after isHomeSearching is cleared and
    // only when the fetch succeeded.
    if (res.isSuccess) refreshSuccessBanner.value = "搜索内容更新成功" to 0
}
