package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object MinduRepository {
    /**
     * The lazy block runs on first read and its result is kept for the object's lifetime. Later
     * changes to channels, posts or sticky picks do not alter the set once it is built.
     */
    private val CATEGORY_BANNER_URLS by lazy {
        HomeChannels
        . map { it.name }
        .distinct()
        .mapNotNull { categoryName ->
            val categoryId = REQUIRED_CATEGORY_ID_BY_NAME[categoryName] ?: return@mapNotNull null
            // A non-blank known cover ends the search for this category at once. A blank cover
            // counts as missing and falls through to the post-based search below.
            knownCategoryCoverFor(categoryName)?.takeIf { it.isNotBlank() }?.let { direct -> return@mapNotNull direct }
            // The candidate posts are the decoded base array followed by the sticky picks, each
            // counted only if the post lists this categoryId. A sticky pick must also have its ID
            // found in postPool; IDs absent from postPool are skipped. The index paired with each pick is
            // dropped by the final map, so it plays no part in the result.
            val posts = decodePostArray(baseArray, categoryFallbackPostPool()).filter { categoryId in it.categoryIds } +
                StickyPickIds.mapIndexedNotNull { idx, postId -> postPool.firstOrNull { it.id == postId }?.let { post -> idx to post } }
                    .filter { (_, post) -> categoryId in post.categoryIds }
                    .map { (_, post) -> post }
            // Blank hero images and tagged preview images are discarded, and each remaining URL is
            // counted. For example, images a, b, a, c give counts a=2, b=1, c=1, so a is chosen.
            // eachCount keeps encounter order and maxByOrNull returns the first maximum, so the
            // shuffle decides ties: with a and b once each, either can win on a given build.
            val banner = posts.mapNotNull { post ->
                heroImageFor(post)?.takeIf { it.isNotBlank() && !isTaggedPreviewImage(it) }
            }.shuffled().groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            // A null banner is removed by mapNotNull, which drops the category. toSet then merges
            // equal URLs, so two categories with the same banner give one entry, and the set can
            // be smaller than the number of channels.
            banner
        }
        .toSet()
    }
}
