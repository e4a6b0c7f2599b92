package cn.net.ralbenor.app.data

import android.content.Context

import cn.net.ralbenor.app.model.MinduArticle

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 书签同步：逐条校验文章是否仍存在/已发布，并刷新最新内容
 */
internal suspend fun MinduRepository.syncBookmarksWithBackend(
    currentBookmarks: List<MinduArticle>,
    context: Context
): List<MinduArticle> {
    // An empty list returns at once and never touches the saved bookmarks.
    if (currentBookmarks.isEmpty()) return emptyList()
    val updatedList = mutableListOf<MinduArticle>()
    var hasChanges = false

    for (bookmark in currentBookmarks) {
        // 特殊处理：如果收藏的是《关于》页，重新拉取该页面的最新内容，失败则保留原书签
        if (bookmark.id == 2139) {
            // This page is fetched by its own page call rather than the posts endpoint below.
            val cachedAboutResult = fetchSinglePageAsArticle(2139, "关于福州十邑")
            val cachedAbout = cachedAboutResult.getOrNull()
            if (cachedAbout != null) {
                if (cachedAbout != bookmark) hasChanges = true
                updatedList.add(cachedAbout)
            } else {
                updatedList.add(bookmark) // Fallback
            }
            continue
        }

        // 没有有效数字 ID 的文章不请求 REST API，直接作为静态缓存书签保留
        if (bookmark.id <= 0) {
            updatedList.add(bookmark)
            continue
        }

        // The bookmark is kept unless a branch sets this to null, so an unexpected status or an
        // exception leaves it as it was.
        var finalItem: MinduArticle? = bookmark
        var conn: HttpURLConnection? = null
        try {
            // The timestamp in _t makes every URL unique, so no cache can answer with an old copy.
            val urlStr =
                "https://www.portal.example/index.php?rest_route=/wp/v2/posts/${bookmark.id}" +
                    "&_embed=wp:featuredmedia" +
                    "&_fields=id,date,status,link,title,content,excerpt,categories,featured_media,yoast_head_json,_links,_embedded&_t=${System.currentTimeMillis()}"

            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"

            // 禁用缓存，确保拿到文章的最新状态
            conn.useCaches = false
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("User-Agent", "PortalAndroidApp/5.04")

            val statusCode = conn.responseCode
            if (statusCode in 200..299) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val articleJson = JSONObject(response)
                // A missing status counts as published, so a response without that field does not
                // remove the bookmark.
                val rawStatus = articleJson.optString("status", "publish")
                // 受保护的内容在 content 对象上带有 protected 标记
                val contentObj = articleJson.optJSONObject("content")
                // The comparison with true also covers a missing content object, which counts as
                // not protected.
                val isProtected = contentObj?.optBoolean("protected", false) == true

                if (rawStatus.equals("publish", ignoreCase = true) && !isProtected) {
                    // 重新解析并映射为 App 标准对象
                    val freshArticle = parseArticleJson(articleJson)
                    // 保留两者中较大的浏览数
                    val freshWithLikes = freshArticle.copy(
                        viewCount = maxOf(bookmark.viewCount, freshArticle.viewCount)
                    )
                    // 如果标题、摘要、分类、缩略图、正文或音视频标记有变更，标记为需要重新写盘
                    if (freshWithLikes.title != bookmark.title ||
                        freshWithLikes.excerpt != bookmark.excerpt ||
                        freshWithLikes.categoryIds != bookmark.categoryIds ||
                        freshWithLikes.thumbnailUrl != bookmark.thumbnailUrl ||
                        freshWithLikes.rawHtmlContent != bookmark.rawHtmlContent ||
                        freshWithLikes.hasVideo != bookmark.hasVideo ||
                        freshWithLikes.hasAudio != bookmark.hasAudio
                    ) {
                        hasChanges = true
                    }
                    finalItem = freshWithLikes
                } else {
                    // 未发布或受保护内容 -> 视为删除
                    hasChanges = true
                    finalItem = null
                }
            } else if (statusCode == 404 || statusCode == 410 || statusCode == 403 || statusCode == 401) {
                // 文章已删除或无权访问 -> 从书签中移除
                hasChanges = true
                finalItem = null
            }
            // 其他状态码（如 500）保留旧书签
        } catch (e: Exception) {
            // 网络异常时保留原有书签内容，不误删
        } finally {
            // This runs on every path, including after an exception.
            conn?.disconnect()
        }

        // Dropped items shrink the list, and the size check below then forces a save.
        finalItem?.let { updatedList.add(it) }
    }

    // 比对收藏大小，若有文章失效被移除或内容有变更，写入覆盖本地磁盘缓存
    if (hasChanges || updatedList.size != currentBookmarks.size) {
        saveBookmarks(context, updatedList)
    }
    return updatedList
}
