/*
 * Loads a random batch of articles, applies the locally stored likes, and fills both the full pool
 * and its five-item preview.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun randomArticlesLoad(
    context: Context,
    randomArticlePool: MutableState<List<MinduArticle>>,
    randomFiveArticles: MutableState<List<MinduArticle>>
) {
    val rawBatch = MinduRepository.fetchRandomArticlesBatch()
    // An empty batch changes nothing, so the earlier pool and preview stay on screen.
    if (rawBatch.isNotEmpty()) {
        val batch = MinduRepository.applyLocalLikes(context, rawBatch)
        randomArticlePool.value = batch
        randomFiveArticles.value = batch.take(5)
    }
}
