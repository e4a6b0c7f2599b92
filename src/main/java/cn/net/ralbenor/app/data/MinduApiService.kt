/*
 * Fills article metrics (views, likes, comments) from each article's web page, for the category
 * archive ranking. Pages are read concurrently through MinduRepository.fetchArticleWebMeta.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object MinduApiService {
    suspend fun enrichArticleMetrics(articles: List<MinduArticle>): List<MinduArticle> = coroutineScope {
        articles.map { async { MinduRepository.fetchArticleWebMeta(it) } }.awaitAll()
    }
}
