/*
 * Fetches one archive page and tags the result with its offset, so callers can match replies to
 * requests.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle

/**
 * 拉取指定偏移的一页归档流，失败时返回空列表和 false。
 */
internal fun fetchFeedPageWithOffset(
    off: Int,
    categoryId: Int,
    catName: String,
    forceRefresh: Boolean,
    now: Long
): Pair<Int, Pair<List<MinduArticle>, Boolean>> = try {
    off to MinduRepository.fetchInfiniteArchiveFeedPage(
        categoryId,
        catName,
        off,
        forceRefresh,
        now
    )
} catch (e: Throwable) {
    // Any Throwable yields an empty page flagged false.
    off to (emptyList<MinduArticle>() to false)
}
