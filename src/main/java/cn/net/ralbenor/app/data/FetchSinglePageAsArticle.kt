/*
 * Loads a single page by id from the REST pages route and parses it, passing true and the caller's
 * fallback title. Errors are returned as Result.failure, except for one page id, which falls back
 * to a built-in offline article.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MinduRepository.fetchSinglePageAsArticle(
    pageId: Int,
    fallbackTitle: String
): Result<MinduArticle> {
    return withContext(Dispatchers.IO) {
        try {
            val url = "https://www.wellness-site.example/index.php?rest_route=/wp/v2/pages/$pageId&_embed=wp:featuredmedia"
            val json = JSONObject(httpGet(url))
            Result.success(parseArticleJson(json, true, fallbackTitle))
        } catch (e: Exception) {
            // 若请求失败且为关于页，返回离线兜底内容
            if (pageId == 2139) {
                Result.success(aboutShiyiFallbackArticle)
            } else {
                Result.failure(e)
            }
        }
    }
}
