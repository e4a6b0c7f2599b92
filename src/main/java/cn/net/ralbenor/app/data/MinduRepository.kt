/*
 * Picks one random image per category and a random article for the widget, all on the IO
 * dispatcher. Category images are fetched concurrently, merged into the stored pools, and saved
 * before any pick is made. Each refresh avoids repeating the caller's previous pick where the pool
 * allows.
 */
package cn.net.ralbenor.app.data

import android.content.Context

import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduCategory
import cn.net.ralbenor.app.model.MinduPresetCategories

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

object MinduRepository {

    suspend fun refreshCategoryRandomImages(
        context: Context,
        categories: List<MinduCategory>,
        previousPicks: Map<Int, String>,
    ): Map<Int, String> = withContext(Dispatchers.IO) {
        val imagePools = loadCategoryImagePools(context)
        // At most five pool fetches run at once; the permit is released in finally, so a failing
        // fetch still frees it.
        val sem = Semaphore(5)
        // Preset categories come first, so on a duplicate id the preset entry is kept; ids of zero
        // or below are dropped.
        val allCats = (MinduPresetCategories.allCategories + categories)
            .filter { it.id > 0 }
            .distinctBy { it.id }

        val results = coroutineScope {
            allCats.map { cat ->
                async {
                    sem.acquire()
                    try {
                        val pool = fetchSingleCategoryImagePool(cat.id)
                        cat.id to pool
                    } finally {
                        sem.release()
                    }
                }
            }.awaitAll()
        }

        // An empty fetch result leaves that category's stored pool untouched.
        results.forEach { (catId, pool) ->
            if (pool.isNotEmpty()) {
                val old = imagePools[catId].orEmpty()
                // Fresh images go first, so the cap of 20 drops the oldest: 15 new plus 10 old
                // distinct keeps the 15 new and the first 5 old.
                imagePools[catId] = (pool + old).distinct().take(20)
            }
        }
        saveCategoryImagePools(context, imagePools)

        // Categories with no images get no entry, and the linked map keeps the order of allCats.
        val fresh = linkedMapOf<Int, String>()
        allCats.forEach { cat ->
            val pool = imagePools[cat.id].orEmpty()
            if (pool.isNotEmpty()) {
                val lastPicked = previousPicks[cat.id]
                // With pool [a, b] and a picked last time, b is always chosen.
                val chosen = if (pool.size > 1 && lastPicked != null) {
                    pool.filter { it != lastPicked }.randomOrNull() ?: pool.random()
                } else {
                    pool.random()
                }
                fresh[cat.id] = chosen
            }
        }
        fresh
    }

    suspend fun refreshRandomWidgetArticle(context: Context): MinduArticle = withContext(Dispatchers.IO) {
        val currentWidgetArticleId = loadOrPickWidgetArticle(context).id
        // A failed batch fetch becomes an empty list, so the local pool still supplies candidates.
        val batchArticles = runCatching { fetchRandomArticlesBatch() }.getOrDefault(emptyList())
        val localPool = (loadCachedHomeArticles(context) + getFallbackStickyArticles() + getFallbackArticles())
            .distinctBy { it.id }
        // Article 2139 is never offered as a widget pick
        val candidates = (batchArticles + localPool)
            .distinctBy { it.id }
            .filter { it.id != 2139 && it.id != currentWidgetArticleId }
        
        // Articles with a thumbnail are preferred; if none has one, every candidate stays
        // eligible.
        val filteredCandidates = candidates
            .filter { it.thumbnailUrl.isNotBlank() }
            .ifEmpty { candidates }
            
        // If nothing is left, the first sticky fallback is used, even when it is the current
        // widget article.
        val picked = filteredCandidates.randomOrNull() ?: getFallbackStickyArticles().first()
        saveWidgetArticle(context, picked)
        picked
    }

}
