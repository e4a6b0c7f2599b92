/*
 * Exposes the app's loaders for wellness data, articles, pages, categories and comments as suspend
 * functions that move the blocking work onto Dispatchers.IO, so main-thread callers can await
 * results without stalling. Each public method only switches dispatcher and passes its arguments
 * to one private loader. Network reads go through httpGet, which returns the whole response body
 * or throws on any non-2xx status.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduCategory
import cn.net.ralbenor.app.model.MinduComment
import cn.net.ralbenor.app.model.SeasonalWellnessData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class MinduRepository {

    // ── Suspend 接口 ──
    suspend fun fetchSeasonalWellness(
        context: Context
    ): Result<SeasonalWellnessData> = withContext(Dispatchers.IO) {
        loadSeasonalWellness(context)
    }

    suspend fun fetchRelatedArticles(
        currentArticle: MinduArticle
    ): List<MinduArticle> = withContext(Dispatchers.IO) {
        loadRelatedArticles(currentArticle)
    }

    suspend fun fetchRandomArticlesBatch(): List<MinduArticle> = withContext(Dispatchers.IO) {
        loadRandomArticlesBatch()
    }

    // ── 评论接口 ──
    suspend fun fetchCommentsForPost(context: Context, postId: Int): List<MinduComment> = withContext(Dispatchers.IO) {
        loadCommentsForPost(context, postId)
    }

    suspend fun submitComment(context: Context, postId: Int, authorName: String, content: String): MinduComment? = withContext(Dispatchers.IO) {
        postComment(authorName, content, postId, context)
    }

    suspend fun fetchArticles(
        categoryId: Int = 0,
        page: Int = 1,
        perPage: Int = 14,
        searchQuery: String = ""
    ): Result<List<MinduArticle>> = withContext(Dispatchers.IO) {
        // Arguments are passed in a different order from the parameter list, page first and
        // categoryId third, so the loader's own signature decides which value lands where.
        loadArticles(page, perPage, categoryId, searchQuery)
    }

    suspend fun fetchSinglePostById(postId: Int): Result<MinduArticle> = withContext(Dispatchers.IO) {
        loadSinglePostById(postId)
    }

    suspend fun fetchSinglePageAsArticle(pageId: Int, fallbackTitle: String): Result<MinduArticle> = withContext(Dispatchers.IO) {
        loadSinglePageAsArticle(pageId, fallbackTitle)
    }

    suspend fun fetchArticleWebMeta(article: MinduArticle): MinduArticle = withContext(Dispatchers.IO) {
        loadArticleWebMeta(article)
    }

    suspend fun fetchCategories(): Result<List<MinduCategory>> = withContext(Dispatchers.IO) {
        loadCategories()
    }

    // ── 底层 HTTP ──
    private fun httpGet(urlStr: String, bypassCache: Boolean = false): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "GET"
            // Waits up to 12 s to connect and then up to 15 s between reads before a timeout
            // exception ends the call.
            connectTimeout = 12_000
            readTimeout = 15_000
            if (bypassCache) {
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                setRequestProperty("Pragma", "no-cache")
            }
            setRequestProperty("Accept", "application/json, text/html")
            setRequestProperty("User-Agent", "RalbeNorAndroidApp/6.17 (Android; Native Compose Reader)")
        }
        try {
            // A failed response carries its body on errorStream, so reading it lets the thrown
            // message include the server's text.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            // forEachLine drops line breaks, so a body sent over several lines comes back joined
            // into one line.
            val body = BufferedReader(InputStreamReader(stream, "UTF-8")).use { reader ->
                buildString { reader.forEachLine { append(it) } }
            }
            if (conn.responseCode !in 200..299) {
                // For example, a 404 with a long HTML page becomes "HTTP 404: " followed by its
                // first 200 characters.
                throw RuntimeException("HTTP ${conn.responseCode}: ${body.take(200)}")
            }
            return body
        } finally {
            // Runs on both return and throw, so the connection is always released.
            conn.disconnect()
        }
    }

}
