/*
 * Fetches a random article batch, runs it through applyLocalLikes, and publishes both the
 * resulting pool and its first five entries to shared state.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun loadRandomArticles(
    context: Context,
    randomArticlePool: MutableState<List<MinduArticle>>,
    randomFiveArticles: MutableState<List<MinduArticle>>
) {
    // An empty batch skips all writes, keeping both previous lists.
    val randomBatch = MinduRepository.fetchRandomArticlesBatch().takeIf { it.isNotEmpty() }
    randomBatch?.let {
        MinduRepository.applyLocalLikes(context, it).also { localizedPool ->
            randomArticlePool.value = localizedPool
            // take(5) yields fewer entries when the pool holds under five.
            randomFiveArticles.value = localizedPool.take(5)
        }
    }
}
