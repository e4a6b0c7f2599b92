/*
 * Refreshes the shared home-feed state. For category 0 it merges newly polled articles in front of
 * the shown list and saves the result. For a positive category it refetches page 1 and starts a
 * web-likes sync.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.CoroutineScope

private suspend fun pollLatestArticles(
    context: Context,
    scope: CoroutineScope,
    selectedCategoryId: androidx.compose.runtime.MutableIntState,
    currentPage: androidx.compose.runtime.MutableIntState,
    homeArticles: androidx.compose.runtime.MutableState<List<MinduArticle>>,
    realCachedHomeArticles: androidx.compose.runtime.MutableState<List<MinduArticle>>,
) {
    val latest = MinduRepository.pollLatestAndNotifyIfNeeded(context, false)
    // Latest articles only feed the "all" feed (category 0).
    if (!latest.isNullOrEmpty() && selectedCategoryId.intValue == 0) {
        val hydratedLatest = MinduRepository.applyLocalLikes(context, latest)
        val existingIds = homeArticles.value.map { it.id }.toSet()
        // New articles go first, ahead of the current list: latest [3,2] over home [2,1] gives
        // [3,2,1].
        val nextHome = hydratedLatest.filterNot { it.id in existingIds } + homeArticles.value
        // The list only grows when at least one polled id was not already shown.
        if (nextHome.size > homeArticles.value.size) {
            homeArticles.value = nextHome
            realCachedHomeArticles.value = nextHome
            MinduRepository.saveCachedHomeArticles(context, nextHome)
        } else if (currentPage.intValue == 1) {
            val latestIds = hydratedLatest.map { it.id }.toSet()
            // With nothing new and page 1 shown, the list is rebuilt as the latest articles plus
            // up to 26 cached articles not among them.
            val keepTail = realCachedHomeArticles.value.filterNot { it.id in latestIds }.take(26)
            val rebuiltHome = hydratedLatest + keepTail
            homeArticles.value = rebuiltHome
            realCachedHomeArticles.value = rebuiltHome
            MinduRepository.saveCachedHomeArticles(context, rebuiltHome)
        }
        return
    }

    // This point is reached when the poll found nothing or a category other than 0 is selected.
    if (selectedCategoryId.intValue <= 0) {
        return
    }
    MinduRepository.fetchArticles(selectedCategoryId.intValue, page = 1, HOME_PAGE_SIZE).onSuccess { fresh ->
        if (fresh.isNotEmpty() && currentPage.intValue == 1) {
            homeArticles.value = MinduRepository.applyLocalLikes(context, fresh)
            syncCategoryWebLikesAsync(
                scope = scope,
                selectedCategoryId = selectedCategoryId,
                homeArticles = homeArticles,
                fetchCategoryId = selectedCategoryId.intValue
            )
        }
    }
}
