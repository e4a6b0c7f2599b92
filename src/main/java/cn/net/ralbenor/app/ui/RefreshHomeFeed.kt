/*
 * Refreshes the home feed by polling for the latest articles first. If any arrive, they are merged
 * ahead of the cached feed, and the merged list becomes both the displayed and cached feed, is
 * saved, and marks the session as fetched. Otherwise a full home load runs as an update.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshHomeFeed(
    context: Context,
    realCachedHomeArticles: MutableState<List<MinduArticle>>,
    homeArticles: MutableState<List<MinduArticle>>,
    hasFetchedRealHomeThisSession: MutableState<Boolean>,
    scope: CoroutineScope,
    selectedCategoryId: MutableIntState,
    isLoadingHome: MutableState<Boolean>,
    currentPage: MutableIntState,
    canLoadMore: MutableState<Boolean>,
    categoryArchiveSyncMap: MutableState<Map<Int, MinduRepository.CategoryWebArchiveSync>>,
    categoryRandomThreeMap: MutableState<Map<Int, List<MinduArticle>>>,
    isLoadingMore: MutableState<Boolean>,
    refreshSuccessBanner: MutableState<Pair<String, Int>?>,
) {
    val rawLatest = MinduRepository.pollLatestAndNotifyIfNeeded(context, false)
    // A null poll result and an empty one both take the full-load path.
    if (!rawLatest.isNullOrEmpty()) {
        val latest = MinduRepository.applyLocalLikes(context, rawLatest)
        // The id set removes duplicates from the cache tail. For example, with 4 latest articles
        // and 30 cached ones, 2 of which repeat latest ids, the tail takes 26 of the remaining 28,
        // giving 30 articles.
        val latestIds = latest.mapTo(mutableSetOf()) { it.id }
        // 最新文章在前，再接最多 26 篇不重复的缓存文章
        val tailFromCache = realCachedHomeArticles.value.filter { it.id !in latestIds }.take(26)
        val merged = latest + tailFromCache
        homeArticles.value = merged
        // Because the cached copy also gets the merged list, the next merge deduplicates against
        // it.
        realCachedHomeArticles.value = merged
        hasFetchedRealHomeThisSession.value = true
        MinduRepository.saveCachedHomeArticles(context, merged)
        // 尚无已读记录时，用第二篇（没有则第一篇）文章初始化 lastReadId
        if (MinduRepository.loadLastReadArticleId(context) <= 0) {
            val current = latest.getOrNull(1) ?: latest.first()
            MinduRepository.saveLastReadArticleId(context, current.id)
        }
        // Returning here skips the full load, so paging and category state stay unchanged.
        return
    }

    // 轮询未拿到结果时，回退到完整的首页加载
    loadHomeFeed(
        scope = scope,
        selectedCategoryId = selectedCategoryId,
        isLoadingHome = isLoadingHome,
        currentPage = currentPage,
        canLoadMore = canLoadMore,
        context = context,
        categoryArchiveSyncMap = categoryArchiveSyncMap,
        categoryRandomThreeMap = categoryRandomThreeMap,
        homeArticles = homeArticles,
        isLoadingMore = isLoadingMore,
        realCachedHomeArticles = realCachedHomeArticles,
        hasFetchedRealHomeThisSession = hasFetchedRealHomeThisSession,
        refreshSuccessBanner = refreshSuccessBanner,
        refreshSuccessCount = 0,
        isRefreshUpdate = true,
    )
}
