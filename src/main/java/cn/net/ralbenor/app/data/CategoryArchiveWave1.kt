/*
 * Fetches one category's HTML archive page and five feed pages at offsets 0, 20, 40, 60 and 80
 * concurrently in the caller's scope, then merges every article into candidateMap. HTML results
 * are merged first and the feed pages follow in offset order. View and like counts from feed items
 * raise the shared count maps. Only the offset-80 page's hasMore flag is reported back, through
 * wave1HasMoreAfter80.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// 分类归档第一波：HTML 页与 offset 0–80 的翻页并发抓取，结果合并进候选表。
internal suspend fun collectCategoryArchiveWave1(
    scope: CoroutineScope,
    candidateMap: LinkedHashMap<Int, MinduArticle>,
    viewsMap: ConcurrentHashMap<Int, Int>,
    likesMap: ConcurrentHashMap<Int, Int>,
    wave1HasMoreAfter80: Ref.BooleanRef,
    forceRefresh: Boolean,
    categoryId: Int,
    now: Long,
    introImg: Ref.ObjectRef<String>,
    introDesc: Ref.ObjectRef<String>,
    catName: String
) {
    // The HTML fetch is passed both count maps and the intro refs, so its outputs go through those
    // shared objects as well as its returned list.
    val htmlDeferred = scope.async {
        fetchCategoryHtmlCandidates(forceRefresh, categoryId, now, introImg, introDesc, viewsMap, catName, likesMap)
    }
    val feedDeferreds =
        listOf(0, 20, 40, 60, 80).map { off ->
            scope.async {
                fetchFeedPageWithOffset(off, categoryId, catName, forceRefresh, now)
            }
        }
    // Awaiting the HTML fetch before reading any feed page means HTML articles always enter
    // candidateMap first, and candidateMap is only written here, after the awaits.
    htmlDeferred.await().forEach { art -> MinduRepository.mergeArticleCandidateMap(candidateMap, art) }
    // awaitAll returns results in list order, so pages are merged 0, 20, 40, 60, 80 whatever order
    // they finish in; each result is (offset, (items, hasMore)).
    feedDeferreds.awaitAll().forEach { rawResult ->
        val off = rawResult.first
        val pagePair = rawResult.second
        val items = pagePair.first
        val hasMore = pagePair.second
        items.forEach { art ->
            if (art.viewCount > 0) {
                // Keeps the larger count: stored 120 and incoming 90 stays 120, while zero counts
                // are skipped.
                viewsMap[art.id] = max(viewsMap[art.id] ?: 0, art.viewCount)
            }
            if (art.likeCount > 0) {
                likesMap[art.id] = max(likesMap[art.id] ?: 0, art.likeCount)
            }
            MinduRepository.mergeArticleCandidateMap(candidateMap, art)
        }
        // The flag is only ever set to true here, and hasMore from earlier pages is ignored.
        if (off == 80 && hasMore) {
            wave1HasMoreAfter80.element = true
        }
    }
}
