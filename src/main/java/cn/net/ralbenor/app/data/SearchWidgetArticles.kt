/*
 * Searches articles for the home-screen widget on the IO dispatcher and keeps the search state in
 * shared preferences: the last query, up to 16 serialized results and the index of the result
 * being shown. A repeated query with advancing enabled cycles through that cache without searching
 * again. Otherwise it tries a live fetch, falls back to filtering locally held articles, caches
 * the hits and saves the first one as the widget's article.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchWidgetArticles(
    query: String,
    context: Context,
    advanceIfSameQuery: Boolean
): Pair<List<MinduArticle>, MinduArticle?> = withContext(Dispatchers.IO) {
    val cleanQuery = query.trim()
    // A blank or whitespace-only query returns an empty pair before anything is saved.
    if (cleanQuery.isBlank()) return@withContext Pair(emptyList(), null)
    MinduRepository.saveWidgetSearchKeyword(context, cleanQuery)
    val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
    val lastQuery = prefs.getString("widget_search_last_query_v3", "") ?: ""
    val cachedList = MinduRepository.loadCachedWidgetSearchResults(context)

    // Same query again: step to the next cached result instead of searching anew
    if (advanceIfSameQuery && lastQuery.equals(cleanQuery, ignoreCase = true) && cachedList.isNotEmpty()) {
        val currentIdx = prefs.getInt("widget_search_result_idx_v3", 0)
        // The index wraps around: with 3 cached results and index 2, the next index is (2+1)%3 =
        // 0.
        val nextIdx = (currentIdx + 1) % cachedList.size
        val nextArticle = cachedList[nextIdx]
        prefs.edit().putInt("widget_search_result_idx_v3", nextIdx).apply()
        MinduRepository.saveWidgetArticle(context, nextArticle)
        return@withContext Pair(cachedList, nextArticle)
    }

    // Both a failed Result and a thrown exception become an empty list, which sends control to the
    // local fallback.
    val liveResults = runCatching {
        MinduRepository.fetchArticles(0, 1, 16, cleanQuery).getOrDefault(emptyList())
    }.getOrDefault(emptyList())

    val finalResults = liveResults.ifEmpty {
        // Cached home, sticky and fallback articles are merged, keeping the first article for each
        // id. They are then matched case-insensitively on title, excerpt or any category name.
        val baseAll = (MinduRepository.loadCachedHomeArticles(context) + MinduRepository.getFallbackStickyArticles() + MinduRepository.getFallbackArticles()).distinctBy { it.id }
        baseAll.filter { article ->
            article.title.contains(cleanQuery, true) ||
                    article.excerpt.contains(cleanQuery, true) ||
                    article.categoryNames.any { categoryName -> categoryName.contains(cleanQuery, true) }
        }
    }

    if (finalResults.isNotEmpty()) {
        val firstArticle = finalResults.first()
        // The index is reset to 0, so a repeated query next shows the second result. Only the
        // first 16 are cached, though the full list is returned.
        prefs.edit()
            .putString("widget_search_last_query_v3", cleanQuery)
            .putString("widget_search_results_v3", MinduRepository.serializeArticleList(finalResults.take(16)))
            .putInt("widget_search_result_idx_v3", 0)
            .apply()
        MinduRepository.saveWidgetArticle(context, firstArticle)
        return@withContext Pair(finalResults, firstArticle)
    }
    // When nothing matches, preferences are left as they were, so the previous query and cache
    // remain.
    Pair(emptyList(), null)
}
