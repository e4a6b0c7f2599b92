/*
 * Replaces relatedArticles with the repository's results for the article currently held in
 * displayArticle.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle

internal suspend fun refreshRelatedArticles(
    displayArticle: MutableState<MinduArticle>,
    relatedArticles: MutableState<List<MinduArticle>>,
) {
    // Passes the whole article, not only its id.
    relatedArticles.value = MinduRepository.fetchRelatedArticles(displayArticle.value)
}
