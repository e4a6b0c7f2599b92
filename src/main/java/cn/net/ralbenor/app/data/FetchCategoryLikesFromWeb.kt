/*
 * Scrapes per-post like counts from a category's web page on the IO dispatcher, returning post id
 * to count. Each article block's first number before 赞 is read, posts with zero likes are left
 * out, and any exception gives an empty map.
 */
package cn.net.ralbenor.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MinduRepository.fetchCategoryLikesFromWeb(categoryId: Int): Map<Int, Int> = withContext(Dispatchers.IO) {
    // Non-positive ids return early without a request.
    if (categoryId <= 0) return@withContext emptyMap<Int, Int>()
    try {
        val html = httpGet("https://www.reader-portal.example/?cat=$categoryId")
        val map = mutableMapOf<Int, Int>()
        // Like counts are scraped from each post's <article> block on the category page
        val articleRegex = Regex(
            """<article\b[^>]*\bid=["']post-(\d+)["'][^>]*>(.*?)</article>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        for (m in articleRegex.findAll(html)) {
            val postId = m.groupValues[1].toIntOrNull() ?: continue
            val chunk = m.groupValues[2]
            // Only the first match in the block counts.
            val likeMatch = Regex("(\\d+)\\s*赞").find(chunk)
            val likes = likeMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            if (likes > 0) {
                // A post id seen twice keeps its larger count, so 3 then 7 stores 7.
                map[postId] = maxOf(map[postId] ?: 0, likes)
            }
        }
        map
    } catch (_: Exception) {
        emptyMap<Int, Int>()
    }
}
