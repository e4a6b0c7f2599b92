/*
 * Keeps small pieces of app state in the "mindu_online_prefs" shared preferences and fetches
 * category images and update data over HTTP. Category image pools are stored as JSON keyed by
 * category id, then read back by the random picker, which avoids repeating the previous pick when
 * it can. The suspend entry points switch to Dispatchers.IO before calling their task functions.
 * The version helpers take a version from an APK file name or an update JSON object and decide
 * whether the remote version is newer.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import android.content.Context.MODE_PRIVATE
import cn.net.ralbenor.app.model.AppUpdateInfo
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduCategory
import java.math.BigDecimal
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Declared elsewhere in this object and used here:
//   private fun httpGet(url: String, bypassCache: Boolean = false): String
//   fun parseArticleJson(obj: JSONObject, keepRaw: Boolean = false, source: String? = null): MinduArticle
//   fun isFallbackOrPlaceholderImageUrl(url: String): Boolean
//   fun isValidArticleImageUrl(url: String): Boolean
//   fun normalizeAssetUrl(raw: String): String
//   private fun serializeArticleList(list: List<MinduArticle>): String
//   private fun deserializeArticleList(raw: String): List<MinduArticle>
//   fun applyLocalLikes(context: Context, articles: List<MinduArticle>): List<MinduArticle>
//   suspend fun fetchCategoryArchiveSync(categoryId: Int, refresh: Boolean = false, context: Context? = null): CategoryWebArchiveSync
//   private fun loadCategoryImagePools(context: Context): Map<Int, List<String>>
//   class CategoryWebArchiveSync
object MinduRepository {
    private const val CATEGORY_IMAGE_POOLS_PREF_KEY = "category_image_pools_v1"
    private const val CATEGORY_IMAGE_POOL_MAX_PER_CATEGORY = 20

    /**
     * Any failure is swallowed by runCatching. Non-positive ids and empty lists are dropped, and
     * each list is de-duplicated before being cut to 20. The whole stored JSON is replaced, and
     * apply() writes it asynchronously.
     */
    private fun saveCategoryImagePools(context: Context, pools: Map<Int, List<String>>) {
        runCatching {
            val json = JSONObject()
            pools.forEach { (categoryId, urls) ->
                if (categoryId > 0 && urls.isNotEmpty()) {
                    json.put(
                        categoryId.toString(),
                        JSONArray().apply {
                            urls.distinct().take(CATEGORY_IMAGE_POOL_MAX_PER_CATEGORY).forEach { put(it) }
                        },
                    )
                }
            }
            context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
                .edit()
                .putString(CATEGORY_IMAGE_POOLS_PREF_KEY, json.toString())
                .apply()
        }
    }

    /**
     * Categories with a non-positive id or no stored pool are left out of the result. For example,
     * with pool [a, b] and previous pick a the result is b, while a one-entry pool always returns
     * its only image.
     */
    fun pickRandomCategoryImagesFromCache(
        context: Context,
        categories: List<MinduCategory>,
        previousPicks: Map<Int, String> = emptyMap(),
    ): Map<Int, String> {
        val pools = loadCategoryImagePools(context)
        return categories.mapNotNull { category ->
            if (category.id <= 0) return@mapNotNull null
            val pool = pools[category.id].orEmpty()
            if (pool.isEmpty()) return@mapNotNull null
            val previous = previousPicks[category.id]
            val picked = if (pool.size > 1 && previous != null) {
                // The filter can leave nothing when every entry equals the previous pick, so any
                // entry is then used.
                pool.filter { it != previous }.randomOrNull() ?: pool.random()
            } else {
                pool.random()
            }
            category.id to picked
        }.toMap()
    }

    suspend fun refreshCategoryRandomImages(
        context: Context,
        categories: List<MinduCategory>,
        previousPicks: Map<Int, String> = emptyMap(),
    ): Map<Int, String> = withContext(Dispatchers.IO) {
        refreshCategoryRandomImagesTask(context, categories, previousPicks)
    }

    private fun fetchSingleCategoryImagePool(categoryId: Int): List<String> {
        val urls = mutableListOf<String>()
        // Network or JSON errors end this step silently, and any images collected before the
        // failure are kept.
        runCatching {
            // Zero appears twice, so the first page is chosen half the time and offsets 6 and 12 a
            // quarter each.
            val offset = listOf(0, 0, 6, 12).random()
            val body = httpGet(
                "https://www.ralbenor.net.cn/?mindu_infinite_feed=1&type=archive&tax=category&term_id=$categoryId&offset=$offset&per_page=18",
            )
            val archive = JSONObject(body)
            val items = archive.optJSONArray("items") ?: return@runCatching
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i)
                val image = normalizeAssetUrl(item?.optString("thumb", "").orEmpty())
                if (isValidArticleImageUrl(image) && !isFallbackOrPlaceholderImageUrl(image)) {
                    urls.add(image)
                }
            }
        }
        // Fewer than four usable images triggers a second query against the posts REST listing,
        // whose results are appended to the first list.
        if (urls.size < 4) {
            runCatching {
                val body = httpGet(
                    "https://www.ralbenor.net.cn/index.php?rest_route=/wp/v2/posts&categories=$categoryId&per_page=12&_embed=wp:featuredmedia",
                )
                val posts = JSONArray(body)
                for (i in 0 until posts.length()) {
                    val article = parseArticleJson(posts.getJSONObject(i))
                    val image = normalizeAssetUrl(article.thumbnailUrl)
                    if (isValidArticleImageUrl(image) && !isFallbackOrPlaceholderImageUrl(image)) {
                        urls.add(image)
                    }
                }
            }
        }
        // distinct keeps the first occurrence of each URL, so archive images come before REST
        // images.
        return urls.distinct()
    }

    /**
     * Uses the default refresh flag and no context, and returns only the likes map from the sync
     * result.
     */
    suspend fun fetchCategoryLikesFromWeb(categoryId: Int): Map<Int, Int> =
        fetchCategoryArchiveSync(categoryId).likesByPostId

    suspend fun toggleArticleLike(context: Context, article: MinduArticle): Pair<Boolean, Int> =
        withContext(Dispatchers.IO) { toggleArticleLikeTask(context, article) }

    /**
     * Returns 0 when no id was ever saved.
     */
    fun loadLastReadArticleId(context: Context): Int =
        context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE).getInt("last_read_article_id_v1", 0)

    fun saveLastReadArticleId(context: Context, articleId: Int) {
        // Non-positive ids are ignored, so 0 keeps meaning "none saved".
        if (articleId <= 0) return
        context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
            .edit()
            .putInt("last_read_article_id_v1", articleId)
            .apply()
    }

    fun loadCachedHomeArticles(context: Context): List<MinduArticle> {
        val raw = context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
            .getString("cached_home_articles_v3", null)
            ?: return emptyList()
        // The stored list is passed through applyLocalLikes on every load.
        return applyLocalLikes(context, deserializeArticleList(raw))
    }

    fun saveCachedHomeArticles(context: Context, articles: List<MinduArticle>) {
        // An empty list never overwrites the existing cache, and only the first 40 articles are
        // stored.
        if (articles.isEmpty()) return
        context.getSharedPreferences("mindu_online_prefs", MODE_PRIVATE)
            .edit()
            .putString("cached_home_articles_v3", serializeArticleList(articles.take(40)))
            .apply()
    }

    /**
     * The URL is decoded, and a malformed escape falls back to the trimmed raw text. The query and
     * fragment are cut off, and the text between the app-name prefix and ".apk" is captured. The
     * strict pattern needs ".apk" at the end and no path separator. For example,
     * "…/<prefix>v2.1.apk?x=1" gives "v2.1". If neither pattern matches, the result is an empty
     * string.
     */
    fun extractVersionFromApkUrl(apkUrl: String): String {
        val decoded = runCatching { URLDecoder.decode(apkUrl.trim(), "UTF-8") }.getOrElse { apkUrl.trim() }
        return decoded
            .substringBefore('?')
            .substringBefore('#')
            .let { cleanPath ->
                Regex("""闽都在线([^/\\]*?)\.apk$""", RegexOption.IGNORE_CASE).find(cleanPath)
                    ?.groupValues
                    ?.get(1)
                    ?.trim()
                    ?: Regex("""闽都在线(.*?)\.apk""", RegexOption.IGNORE_CASE).find(cleanPath)
                        ?.groupValues
                        ?.get(1)
                        ?.trim()
            }
            .orEmpty()
    }

    /**
     * Strips any mix of leading v, V, dash, underscore and space, so " v-2.1" becomes "2.1".
     */
    fun cleanVersionDisplay(rawVersion: String): String =
        rawVersion.trim().trimStart('v', 'V', '-', '_', ' ')

    fun isRemoteVersionNewer(currentVersion: String, remoteRawVersion: String): Boolean {
        val current = cleanVersionDisplay(currentVersion)
        val remote = cleanVersionDisplay(remoteRawVersion)
        // A remote value with no digits is never treated as newer.
        if (remote.isBlank() || remote.none { it.isDigit() }) return false

        // Takes the first dotted run of digits, so "2.1.3beta" yields "2.1.3".
        val versionRegex = Regex("""\d+(?:\.\d+)*""")
        val currentVersionToken = versionRegex.find(current)?.value ?: return false
        val remoteVersionToken = versionRegex.find(remote)?.value ?: return false
        val currentParts = currentVersionToken.split('.')
        val remoteParts = remoteVersionToken.split('.')

        // When both versions have at most two parts they are compared as decimal numbers, so
        // remote "2.1" against current "2.0" gives true.
        if (currentParts.size <= 2 && remoteParts.size <= 2) {
            return runCatching {
                BigDecimal(remoteVersionToken) > BigDecimal(currentVersionToken)
            }.getOrDefault(false)
        }

        // Missing or non-numeric parts count as 0. For example, current "1.2.3" against remote
        // "1.2.10" returns true at the third part, and equal versions return false.
        val maxSize = maxOf(currentParts.size, remoteParts.size)
        for (index in 0 until maxSize) {
            val currentPart = currentParts.getOrNull(index)?.toIntOrNull() ?: 0
            val remotePart = remoteParts.getOrNull(index)?.toIntOrNull() ?: 0
            if (remotePart > currentPart) return true
            if (remotePart < currentPart) return false
        }
        return false
    }

    /**
     * Returns null when the text does not start with a brace or when no download URL is found.
     * Malformed JSON after the brace makes the JSONObject constructor throw to the caller.
     */
    private fun parseAppUpdateJson(jsonText: String): AppUpdateInfo? {
        val text = jsonText.trim()
        if (!text.startsWith("{")) return null
        val json = JSONObject(text)
        val appName = json.optString("app_name", "闽都在线").ifBlank { "闽都在线" }
        val apkUrl = json.optString("apk_url", "")
        // download_url falls back to apk_url, so either field alone is enough.
        val downloadUrl = json.optString("download_url", "").ifBlank { apkUrl }
        if (downloadUrl.isBlank()) return null
        // The version is taken from latest_version, then version, and otherwise from the file name
        // in apk_url, or in the download URL when apk_url is blank.
        val versionRaw = json.optString("latest_version", "")
            .ifBlank { json.optString("version", "") }
            .ifBlank { extractVersionFromApkUrl(apkUrl.ifBlank { downloadUrl }) }
        val version = cleanVersionDisplay(versionRaw)
        // Only the download URL is normalized, and the APK field falls back to the raw download
        // URL.
        return AppUpdateInfo(
            appName,
            version,
            normalizeAssetUrl(downloadUrl),
            apkUrl.ifBlank { downloadUrl },
            json.optString("updated_at", ""),
        )
    }

    /**
     * Runs the update check on the IO dispatcher and returns the task's Result unchanged.
     */
    suspend fun checkAppUpdate(): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) { checkAppUpdateTask() }

}
