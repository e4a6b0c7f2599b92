package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduArticle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MinduRepository {
    /**
     * 读取分类归档 infinite feed，合并后写入内存缓存，并持久化前二十篇。
     */
    suspend fun fetchCategoryArchiveSync(
        categoryId: Int,
        forceRefresh: Boolean = false,
        context: Context? = null
    ): CategoryWebArchiveSync? = withContext(Dispatchers.IO) {
        if (!forceRefresh) {
            // A non-forced call returns any cached entry regardless of its age.
            categoryArchiveSyncCache[categoryId]?.second?.let { return@withContext it }
        }
        // If no category has this id, the call returns null before any feed request.
        val catName = fetchAllCategories().firstOrNull { it.id == categoryId }?.name ?: return@withContext null

        val nowToken = System.currentTimeMillis()
        val merged = linkedMapOf<Int, MinduArticle>()
        var offset = 0

        while (true) {
            val (pageItems, hasMore) = fetchInfiniteArchiveFeedPage(
                catId = categoryId,
                catName = catName,
                offset = offset,
                bypassCache = forceRefresh,
                nowToken = nowToken
            )
            if (pageItems.isEmpty()) break

            val before = merged.size
            pageItems.forEach { mergeArticleCandidateMap(merged, it) }

            offset += LIST_PER_PAGE
            // The loop stops when a page adds no new ids, so a feed that repeats the same page
            // cannot loop forever.
            if (!hasMore || merged.size == before) break
        }

        // Higher ids come first, and only the first twenty of that order are persisted.
        val articles = merged.values.sortedByDescending { it.id }
        if (articles.isEmpty()) return@withContext null

        val sync = CategoryWebArchiveSync(articles)

        categoryArchiveSyncCache[categoryId] = System.currentTimeMillis() to sync
        savePersistedCategoryTopTwenty(context, categoryId, articles)
        sync
    }
}
