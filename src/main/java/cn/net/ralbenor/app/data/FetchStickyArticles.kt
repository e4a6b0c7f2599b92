/*
 * Requests up to seven sticky posts with embedded featured media and parses them in response
 * order. The list is then passed through resolveMissingArticleThumbnails before it is returned.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun MinduRepository.fetchStickyArticles(): Result<List<MinduArticle>> {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/posts&sticky=true&per_page=7&_embed=wp:featuredmedia"
            val arr = JSONArray(httpGet(url))
            val articles = mutableListOf<MinduArticle>()
            for (i in 0 until arr.length()) {
                articles.add(parseArticleJson(arr.getJSONObject(i)))
            }
            // take(7) caps the list even if the server returns more than per_page. A parse error
            // in any single item fails the whole call.
            Result.success(resolveMissingArticleThumbnails(articles.take(7)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
