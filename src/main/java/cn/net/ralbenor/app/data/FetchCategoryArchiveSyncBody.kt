/*
 * Builds a category's ranking of its twenty most-viewed articles, along with the category's intro
 * image and description and per-article view and like counts. A recent in-memory cache entry is
 * returned first when it is usable. Otherwise the persisted top twenty seeds an id-keyed candidate
 * map, and six 20-item list batches are fetched concurrently and merged into that map. The result
 * is persisted and cached before it is returned. When the batch starting at 81 is full and reports
 * more pages, a throttled background deep scan later overwrites the persisted list and the cached
 * top twenty.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduPresetCategories
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun MinduRepository.fetchCategoryArchiveSyncBody(
    categoryId: Int,
    context: Context? = null,
    forceRefresh: Boolean = false
): MinduRepository.CategoryWebArchiveSync {
    // Non-positive ids return an empty sync object without touching the cache, storage or network.
    if (categoryId <= 0) return MinduRepository.CategoryWebArchiveSync()
    val appCtx = context?.applicationContext
    val now = System.currentTimeMillis()
    if (!forceRefresh) {
        // 5 分钟内且已有至少 3 条时直接返回缓存
        categoryArchiveSyncCache[categoryId]?.let { (cachedAt, cached) ->
            if (now - cachedAt < 300_000L && cached.topViewedArticles.size >= 3) {
                return cached
            }
        }
    }

    val catName = MinduPresetCategories.getCategoryName(categoryId)
    val likesMap = ConcurrentHashMap<Int, Int>()
    val viewsMap = ConcurrentHashMap<Int, Int>()

    var introImg = ""
    var introDesc = ""
    var wave1HasMoreAfter80 = false

    // KV 化 API + 预设分类
    val candidateMap = linkedMapOf<Int, MinduArticle>()

    // 先合并本地持久化的 TOP20 及其指标
    loadPersistedCategoryTopTwenty(appCtx, categoryId).forEach { article ->
        mergeArticleCandidateMap(candidateMap, article)

        // Each metric map keeps the highest count seen for an id across all sources, and only
        // positive counts are written, so a zero never replaces a known value.
        if (article.viewCount > 0) viewsMap[article.id] = maxOf(viewsMap[article.id] ?: 0, article.viewCount)
        if (article.likeCount > 0) likesMap[article.id] = maxOf(likesMap[article.id] ?: 0, article.likeCount)
    }

    coroutineScope {
        val semaphore = Semaphore(CATEGORY_DEEP_SCAN_CONCURRENCY)

        val waveOne = (0 until 6).map { idx ->
            async {
                // The indexes 0 to 5 give starts 1, 21, 41, 61, 81 and 101, which together cover
                // items 1 to 120.
                val start = 1 + idx * 20
                try {
                    // The permit covers only the list fetch, so metric enrichment runs outside the
                    // concurrency cap.
                    val batch = semaphore.withPermit {
                        fetchAndParseCategoryListBatch(categoryId, catName, start, now)
                    }
                    // Only the first CATEGORY_ARCHIVE_ENRICH_COUNT items of a batch are enriched;
                    // the enriched preview is then ranked by views, likes and id, and trimmed.
                    val needEnrich = batch.list.take(CATEGORY_ARCHIVE_ENRICH_COUNT)
                    val enrichedPreview = MinduApiService.enrichArticleMetrics(needEnrich)
                        .sortedWith(
                            compareByDescending<MinduArticle> { it.viewCount }
                                .thenByDescending { it.likeCount }
                                .thenByDescending { it.id }
                        )
                        .take(CATEGORY_ARCHIVE_SYNC_WAVE_ONE_ENRICHED_LIMIT)
                    batch.list.forEach { mergeArticleCandidateMap(candidateMap, it) }
                    enrichedPreview.forEach { mergeArticleCandidateMap(candidateMap, it) }
                    enrichedPreview.forEach { fused ->
                        if (fused.viewCount > 0) {
                            viewsMap[fused.id] = maxOf(viewsMap[fused.id] ?: 0, fused.viewCount)
                        }
                        if (fused.likeCount > 0) {
                            likesMap[fused.id] = maxOf(likesMap[fused.id] ?: 0, fused.likeCount)
                        }
                    }
                    Triple(start, batch, enrichedPreview)
                } catch (e: Exception) {
                    null
                }
            }
        }.awaitAll().filterNotNull().sortedBy { it.first }

        // Sorting by start means the intro image and description come from the earliest successful
        // batch that has them.
        waveOne.forEach { (start, batch, enrichedPreview) ->
            if (introImg.isBlank() && batch.introImageUrl.isNotBlank()) introImg = batch.introImageUrl
            if (introDesc.isBlank() && batch.introDescription.isNotBlank()) introDesc = batch.introDescription
            // Only the batch starting at 81 can allow a deep scan, and it must report more pages
            // and hold exactly 20 items.
            if (start == 81) {
                wave1HasMoreAfter80 = batch.hasMorePages && batch.list.size == 20
            }
            batch.list.forEach { mergeArticleCandidateMap(candidateMap, it) }
            enrichedPreview.forEach { mergeArticleCandidateMap(candidateMap, it) }
        }
    }

    // Ties in views and likes are broken by the higher id, so the order is deterministic.
    val topTwenty = candidateMap.values
        .sortedWith(
            compareByDescending<MinduArticle> { it.viewCount }
                .thenByDescending { it.likeCount }
                .thenByDescending { it.id }
        )
        .take(20)

    // 先写入 KV，再返回 UI
    savePersistedCategoryTopTwenty(appCtx, categoryId, topTwenty)

    val result = MinduRepository.CategoryWebArchiveSync(
        topViewedArticles = topTwenty,
        introImageUrl = introImg,
        introDescription = introDesc,
        likeMetricsById = java.util.HashMap(likesMap),
        viewMetricsById = java.util.HashMap(viewsMap)
    )

    // Empty outcomes are not cached, so a sync where every batch failed is retried on the next
    // call.
    if (topTwenty.isNotEmpty() || introImg.isNotBlank() || likesMap.isNotEmpty()) {
        categoryArchiveSyncCache[categoryId] = now to result
    }

    // 深扫最多每 30 分钟一次，强制刷新除外
    val lastDeepScanAt = categoryDeepScannedAt[categoryId] ?: 0L
    // For example, if the last scan ran 1000000 ms ago the deep scan is skipped unless
    // forceRefresh is set; the timestamp is stored before launch, so calls made within 30 minutes
    // see it.
    val shouldRunDeepScan = wave1HasMoreAfter80 && (forceRefresh || now - lastDeepScanAt > 1_800_000L)
    if (shouldRunDeepScan) {
        categoryDeepScannedAt[categoryId] = now
        // The background job works on a snapshot copy of the current candidates.
        val seedArticles = ArrayList(candidateMap.values)
        MinduRepository.categoryDeepScanScope.launch {
            // 后台补充榜单失败不影响当前 UI 已展示结果
            runCatching {
                val deepCandidateMap = linkedMapOf<Int, MinduArticle>()
                seedArticles.forEach { mergeArticleCandidateMap(deepCandidateMap, it) }

                // 从第 100 条起每轮并发 4 批（每批 20 条），直到没有更多或超过 780
                var pageStart = 100
                val semaphore = Semaphore(4)
                var keepFetching = true

                while (keepFetching && pageStart <= 780) {
                    // Each round requests four starts, for example 100, 120, 140 and 160, and the
                    // next round begins at 180; any start above 780 is filtered out.
                    val starts = (0 until 4).map { offset -> pageStart + (offset * 20) }.filter { it <= 780 }
                    val batchPairs = coroutineScope {
                        starts.map { start ->
                            async {
                                semaphore.withPermit {
                                    val batch = fetchAndParseCategoryListBatch(categoryId, catName, start, now)
                                    batch.list to batch.hasMorePages
                                }
                            }
                        }.awaitAll()
                    }

                    batchPairs.forEach { (list, hasMore) ->
                        list.forEach { mergeArticleCandidateMap(deepCandidateMap, it) }
                        // An empty batch or one without more pages ends the loop after this round,
                        // though every batch in the round is still merged.
                        if (!hasMore || list.isEmpty()) keepFetching = false
                    }

                    pageStart += 80
                }

                val deepTopTwenty = deepCandidateMap.values
                    .sortedWith(
                        compareByDescending<MinduArticle> { it.viewCount }
                            .thenByDescending { it.likeCount }
                            .thenByDescending { it.id }
                    )
                    .take(20)

                if (deepTopTwenty.isNotEmpty()) {
                    savePersistedCategoryTopTwenty(appCtx, categoryId, deepTopTwenty)
                    // The update replaces only the top list, keeping the intro and metrics of
                    // whatever is cached, or of result, and refreshes the cache timestamp.
                    val prev = categoryArchiveSyncCache[categoryId]?.second ?: result
                    categoryArchiveSyncCache[categoryId] = System.currentTimeMillis() to prev.copy(
                        topViewedArticles = deepTopTwenty
                    )
                }
            }
        }
    }

    // Callers get the wave-one result at once; deep-scan rankings appear only to later calls,
    // through the cache or the persisted list.
    return result
}
