/*
 * Builds a REST posts query from the paging, category and search inputs and fetches it through
 * MinduRepository.httpGet. It then parses each array element with parseArticleJson and fills
 * missing thumbnails in one pass, so any failure along the way becomes Result.failure.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import java.net.URLEncoder
import org.json.JSONArray

/**
 * 拉取文章列表（支持分页、分类筛选和搜索）
 */
internal fun fetchArticles(
    page: Int,
    perPage: Int,
    categoryId: Int,
    searchQuery: String
): Result<List<MinduArticle>> {
    return try {
        val urlBuilder = buildString {
            append("https://www.site.example/index.php?rest_route=/wp/v2/posts")
            append("&page=$page&per_page=$perPage")
            append("&_embed=wp:featuredmedia")  // 获取封面图等嵌套数据
            // A categoryId of zero or below means no category filter, and a blank query adds no
            // search term; e.g. categoryId 5 with " tea " appends &categories=5&search=tea.
            if (categoryId > 0) append("&categories=$categoryId")
            if (searchQuery.isNotBlank()) {
                val encoded = URLEncoder.encode(searchQuery.trim(), "UTF-8")
                append("&search=$encoded")
            }
        }
        val json = MinduRepository.httpGet(urlBuilder)
        val arr = JSONArray(json)
        val result = mutableListOf<MinduArticle>()
        for (i in 0 until arr.length()) {
            result.add(MinduRepository.parseArticleJson(arr.getJSONObject(i)))
        }
        Result.success(MinduRepository.resolveMissingArticleThumbnails(result))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
