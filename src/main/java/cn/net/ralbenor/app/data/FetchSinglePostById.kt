/*
 * Fetches one post by id from the REST posts route, with featured media embedded, and parses it.
 * Any network or JSON error comes back as Result.failure instead of being thrown.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MinduRepository.fetchSinglePostById(
    postId: Int
): Result<MinduArticle> {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/posts/$postId&_embed=wp:featuredmedia"
            val json = JSONObject(httpGet(url))
            Result.success(parseArticleJson(json))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
