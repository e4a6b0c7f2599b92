/*
 * Polls for the newest articles and folds them into the home feed state. On the all-categories
 * view (id 0), new items are put at the top, or the first page is rebuilt when nothing is new. The
 * visible list, the cached list and the saved cache are always updated together. For a positive
 * category id, that category's first page is fetched again instead.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.CoroutineScope

internal suspend fun pollLatestHomeArticles(
    ctx: Context,
    selectedCategoryId: MutableIntState,
    homeArticles: MutableState<List<MinduArticle>>,
    realCachedHomeArticles: MutableState<List<MinduArticle>>,
    currentPage: MutableIntState,
    scope: CoroutineScope,
    categoryArchiveSyncMap: MutableState<Map<Int, MinduRepository.CategoryWebArchiveSync>>,
    categoryRandomThreeMap: MutableState<Map<Int, List<MinduArticle>>>,
) {
    val rawLatest = MinduRepository.pollLatestAndNotifyIfNeeded(ctx, forcePushCurrent = false)
    // A null or empty poll result falls through to the category branch, which returns at once when
    // the id is 0 or negative.
    if (!rawLatest.isNullOrEmpty() && selectedCategoryId.intValue == 0) {
        val latest = MinduRepository.applyLocalLikes(ctx, rawLatest)
        // Keep only articles whose id is not already in the home list
        val existingIds = homeArticles.value.map { it.id }.toSet()
        // Example: home ids [5,4,3] and latest [7,6,5] give newOnes [7,6], so the merged list
        // becomes [7,6,5,4,3].
        val newOnes = latest.filter { it.id !in existingIds }
        if (newOnes.isNotEmpty()) {
            // 🔥 只将新文章置顶，保持用户旧的列表不被破坏
            val mergedList = newOnes + homeArticles.value
            homeArticles.value = mergedList
            realCachedHomeArticles.value = mergedList // 🔥 同时更新底层数据源
            MinduRepository.saveCachedHomeArticles(ctx, mergedList)
        } else if (currentPage.intValue == 1) {
            // 没有新文章时，用最新数据重建第一页，并接上缓存中其余的文章
            val latestIds = latest.map { it.id }.toSet()
            // The tail takes at most 26 cached articles that are not in the latest batch, so the
            // first page holds at most latest.size + 26 items. This runs only on page 1, so deeper
            // pages are left alone.
            val tailFromCache = realCachedHomeArticles.value.filter { it.id !in latestIds }.take(26)
            val mergedFirstPage = latest + tailFromCache
            homeArticles.value = mergedFirstPage
            realCachedHomeArticles.value = mergedFirstPage // 🔥 联合更新底层源
            MinduRepository.saveCachedHomeArticles(ctx, mergedFirstPage)
        }
        return
    }
    if (selectedCategoryId.intValue <= 0) return
    val catId = selectedCategoryId.intValue
    // Only a 14-item first page is fetched. It replaces the home list only while the user is on
    // page 1 of the same category, and a failure or an empty list leaves the list unchanged.
    MinduRepository.fetchArticles(catId, page = 1, perPage = HOME_PAGE_SIZE)
        .onSuccess { list ->
            if (list.isNotEmpty() && currentPage.intValue == 1 && selectedCategoryId.intValue == catId) {
                homeArticles.value = MinduRepository.applyLocalLikes(ctx, list)
                syncCategoryWebArchiveAsync(ctx, scope, categoryArchiveSyncMap, categoryRandomThreeMap, selectedCategoryId, homeArticles, selectedCategoryId.intValue)
            }
        }
}
