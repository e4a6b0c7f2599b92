package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MinduRepository.fetchRandomArticlesBatch(): List<MinduArticle> = withContext(Dispatchers.IO) {
    try {
        // Pages 1 to 20 inclusive; a page with few articles is padded below.
        val randomPage = (1..20).random()
        val list = fetchArticles(0, randomPage, 16).getOrNull() ?: emptyList()
        // With fewer than five, page 1 and the fallbacks are added and duplicate ids removed.
        if (list.size >= 5) return@withContext list.shuffled()
        return@withContext (list + (fetchArticles(0, 1, 16).getOrNull() ?: emptyList()) + fallbackArticles)
            .distinctBy { it.id }.shuffled()
    } catch (e: Exception) {}
    (fallbackArticles + fallbackStickyArticles).distinctBy { it.id }.shuffled()
}
