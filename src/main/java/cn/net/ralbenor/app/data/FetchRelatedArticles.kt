package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MinduRepository.fetchRelatedArticles(currentArticle: MinduArticle): List<MinduArticle> = withContext(Dispatchers.IO) {
    try {
        val catId = currentArticle.categoryIds.firstOrNull() ?: 0
        // Six are requested so up to four remain after dropping the current article.
        val res = fetchArticles(catId, 1, 6).getOrNull() ?: emptyList()
        val list = res.filter { it.id != currentArticle.id }.take(4)
        // With no other article, sticky fallbacks are used, still excluding the current one.
        if (list.isNotEmpty()) return@withContext list
        fallbackStickyArticles.filter { it.id != currentArticle.id }.take(4)
    } catch (e: Exception) {
        fallbackStickyArticles.filter { it.id != currentArticle.id }.take(4)
    }
}
