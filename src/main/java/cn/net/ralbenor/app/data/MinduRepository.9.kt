/*
 * Stores news article data in shared preferences and in process memory, and pulls category
 * archives from a paged JSON feed. A category sync fetches feed pages one after another and folds
 * them into one map keyed by article id. It then caches the merged list in memory and persists its
 * first twenty entries; the cached-sync lookup falls back to those twenty when memory is empty.
 * Like counts saved on the device are laid over server counts before display. The text helpers
 * clean author credits and strip them from the start of excerpts.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import cn.net.ralbenor.app.model.MinduArticle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MinduRepository {
    private const val BASE = "https://www.citynews.example/"

    private const val PREFS_NAME = "mindu_online_prefs"

    const val LIST_PER_PAGE = 20

    private const val LOCAL_LIKE_COUNTS_KEY = "local_like_counts_v1"
    private val CATEGORY_IMAGE_POOLS_KEY = "category_image_pools_v1"
    private const val CATEGORY_TOP20_POOL_KEY_PREFIX = "category_top20_pool_v1_"
    /**
     * Maps a category id to the time it was stored and its merged archive. Only
     * fetchCategoryArchiveSync fills it, and both archive lookups read it before touching the
     * network or preferences.
     */
    private val categoryArchiveSyncCache = ConcurrentHashMap<Int, Pair<Long, CategoryWebArchiveSync>>()

    /**
     * Maps a post id to its normalised thumbnail URL. An entry is recorded whenever a feed item
     * carries a valid thumbnail.
     */
    private val knownPostThumbnails = ConcurrentHashMap<Int, String>()

    /**
     * App 本地保存的点赞数快照。
     */
    fun loadLocalLikeCounts(context: Context): Map<Int, Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key or text that is not valid JSON yields an empty map, because the parse
        // failure is caught below.
        val raw = prefs.getString(LOCAL_LIKE_COUNTS_KEY, null) ?: return emptyMap()
        return try {
            val root = JSONObject(raw)
            val out = linkedMapOf<Int, Int>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys that are not numeric are skipped, and negative stored counts are clamped to
                // 0.
                val id = key.toIntOrNull() ?: continue
                out[id] = root.optInt(key, 0).coerceAtLeast(0)
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveLocalLikeCounts(context: Context, counts: Map<Int, Int>) {
        val root = JSONObject()
        counts.forEach { (id, count) -> root.put(id.toString(), count.coerceAtLeast(0)) }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(LOCAL_LIKE_COUNTS_KEY, root.toString()).apply()
    }

    fun applyLocalLikes(context: Context, articles: List<MinduArticle>): List<MinduArticle> {
        val liked = loadLikedPostIds(context)
        val localCounts = loadLocalLikeCounts(context)
        // With nothing stored locally, the same list instance is returned unchanged.
        if (liked.isEmpty() && localCounts.isEmpty()) return articles
        return articles.map { article ->
            val local = localCounts[article.id] ?: 0
            // The higher of the server and local counts wins, and a liked post never shows 0. For
            // example, server 3 and local 5 gives 5; server 0, no local entry and liked gives 1.
            val fixed = maxOf(article.likeCount, local).let { value ->
                if (article.id in liked && value <= 0) 1 else value
            }
            // Unchanged articles keep their identity, so only adjusted ones are copied.
            if (fixed == article.likeCount) article else article.copy(likeCount = fixed)
        }
    }

    fun applyLocalLikesToSingle(context: Context, article: MinduArticle): MinduArticle =
        applyLocalLikes(context, listOf(article)).first()

    private fun loadCategoryImagePools(context: Context): Map<Int, List<String>> {
        val out = linkedMapOf<Int, List<String>>()
        // Entries read before a parse failure are kept.
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // This non-local return leaves the function with the still-empty map when nothing is
            // stored.
            val raw = prefs.getString(CATEGORY_IMAGE_POOLS_KEY, null) ?: return out
            val root = JSONObject(raw)
            root.keys().forEach { key ->
                val id = key.toIntOrNull() ?: return@forEach
                val status = root.optJSONArray(key) ?: return@forEach
                val urls = buildList {
                    for (i in 0 until status.length()) {
                        val url = normalizeAssetUrl(status.optString(i, ""))
                        if (isValidArticleImageUrl(url) && !isFallbackOrPlaceholderImageUrl(url)) add(url)
                    }
                }
                // Only categories with at least one usable, non-placeholder URL get an entry, and
                // duplicate URLs are dropped.
                if (urls.isNotEmpty()) out[id] = urls.distinct()
            }
        }
        return out
    }

    fun loadPersistedCategoryTopTwenty(context: Context?, categoryId: Int): List<MinduArticle> {
        if (context == null || categoryId <= 0) return emptyList()
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Each category has its own key, formed by the prefix plus the id, for example prefix
            // + 12.
            val raw = prefs.getString("$CATEGORY_TOP20_POOL_KEY_PREFIX$categoryId", null) ?: return emptyList()
            deserializeArticleList(raw)
        }.getOrDefault(emptyList())
    }

    private fun savePersistedCategoryTopTwenty(context: Context?, categoryId: Int, articles: List<MinduArticle>) {
        if (context == null || categoryId <= 0 || articles.isEmpty()) return
        runCatching {
            // Slug and images are blanked before saving, so a restored list lacks them.
            val sanitized = articles.take(20).map { article -> article.copy(slug = "", images = emptyList()) }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString("$CATEGORY_TOP20_POOL_KEY_PREFIX$categoryId", serializeArticleList(sanitized))
                .apply()
        }
    }

    /**
     * An article list restored from preferences is wrapped fresh on each call and is not put into
     * the memory cache.
     */
    fun getCachedCategoryArchiveSync(categoryId: Int, context: Context? = null): CategoryWebArchiveSync? {
        val cached = categoryArchiveSyncCache[categoryId]?.second
        if (cached != null) return cached
        val persisted = loadPersistedCategoryTopTwenty(context, categoryId)
        return if (persisted.isNotEmpty()) {
            CategoryWebArchiveSync(persisted)
        } else {
            null
        }
    }

    private fun mergeArticleCandidateMap(
        target: MutableMap<Int, MinduArticle>,
        incoming: MinduArticle
    ) {
        if (incoming.id <= 0) return
        val existing = target[incoming.id]
        // The first sighting of an id is stored as is. Later sightings are merged field by field
        // below.
        if (existing == null) {
            target[incoming.id] = incoming
            return
        }
        // Non-blank incoming text replaces the old value, and the longer excerpt wins, with ties
        // going to the incoming one. Counts keep the larger value, so merging never lowers a
        // counter.
        target[incoming.id] = existing.copy(
            title = incoming.title.ifBlank { existing.title },
            excerpt = if (incoming.excerpt.length >= existing.excerpt.length) incoming.excerpt else existing.excerpt,
            date = incoming.date.ifBlank { existing.date },
            viewCount = maxOf(existing.viewCount, incoming.viewCount),
            likeCount = maxOf(existing.likeCount, incoming.likeCount),
            commentCount = maxOf(existing.commentCount, incoming.commentCount),
            author = incoming.author.ifBlank { existing.author },
            link = incoming.link.ifBlank { existing.link },
            thumbnailUrl = incoming.thumbnailUrl.ifBlank { existing.thumbnailUrl }
        )
    }

    // ---------- 分类归档 infinite feed ----------

    private fun fetchInfiniteArchiveFeedPage(
        catId: Int,
        catName: String,
        offset: Int,
        bypassCache: Boolean,
        nowToken: Long
    ): Pair<List<MinduArticle>, Boolean> {
        val url = buildString {
            append(BASE)
            append("?mindu_infinite_feed=1")
            append("&type=archive")
            append("&tax=category")
            append("&term_id=").append(catId)
            append("&offset=").append(offset)
            append("&per_page=").append(LIST_PER_PAGE)
            // The same token is used for every page of one refresh, so all pages of that refresh
            // request fresh URLs.
            if (bypassCache) append("&_t=").append(nowToken)
        }
        val raw = httpGet(url, bypassCache)
        // A malformed response throws here, and nothing in this file catches it, so the exception
        // ends the whole sync.
        val json = JSONObject(raw)
        val hasMore = json.optBoolean("has_more", false)
        // A response without an items array counts as the final, empty page.
        val items = json.optJSONArray("items") ?: return emptyList<MinduArticle>() to false
        val result = ArrayList<MinduArticle>(items.length())
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optInt("id", 0)
            if (id <= 0) continue
            val views = item.optInt("views", 0).coerceAtLeast(0)
            val likes = item.optInt("likes", 0).coerceAtLeast(0)
            val thumbUrl = normalizeAssetUrl(item.optString("thumb", "")).let { normalized ->
                if (isValidArticleImageUrl(normalized)) normalized else ""
            }
            if (thumbUrl.isNotBlank()) knownPostThumbnails[id] = thumbUrl
            result.add(
                MinduArticle(
                    id = id,
                    title = cleanHtmlText(item.optString("title", "")).ifBlank { catName },
                    excerpt = cleanHtmlText(item.optString("excerpt", "")),
                    date = item.optString("date_short", "").ifBlank { item.optString("date", "") },
                    viewCount = views,
                    likeCount = likes,
                    commentCount = item.optInt("comments", 0).coerceAtLeast(0),
                    author = item.optString("author", "城市新闻网").ifBlank { "城市新闻网" },
                    readTime = "3 分钟",
                    link = normalizeAssetUrl(
                        item.optString("url", "https://www.citynews.example/?p=$id")
                    ),
                    thumbnailUrl = thumbUrl,
                    categoryIds = listOf(catId),
                    categoryNames = listOf(catName),
                    slug = "",
                    images = emptyList()
                )
            )
        }
        // More pages are reported only if the server says so and the page was full. With a page
        // size of 20, a page of 13 items ends paging even when has_more is true.
        return result to (hasMore && result.size >= LIST_PER_PAGE)
    }

    /**
     * 读取分类归档 infinite feed，合并后写入内存缓存，并持久化前二十篇。
     */
    suspend fun fetchCategoryArchiveSync(
        categoryId: Int,
        forceRefresh: Boolean = false,
        context: Context? = null
    ): CategoryWebArchiveSync? = withContext(Dispatchers.IO) {
        if (!forceRefresh) {
            // A non-forced call returns any cached entry regardless of its age.
            categoryArchiveSyncCache[categoryId]?.second?.let { return@withContext it }
        }
        // If no category has this id, the call returns null before any feed request.
        val catName = fetchAllCategories().firstOrNull { it.id == categoryId }?.name ?: return@withContext null

        val nowToken = System.currentTimeMillis()
        val merged = linkedMapOf<Int, MinduArticle>()
        var offset = 0

        while (true) {
            val (pageItems, hasMore) = fetchInfiniteArchiveFeedPage(
                catId = categoryId,
                catName = catName,
                offset = offset,
                bypassCache = forceRefresh,
                nowToken = nowToken
            )
            if (pageItems.isEmpty()) break

            val before = merged.size
            pageItems.forEach { mergeArticleCandidateMap(merged, it) }

            offset += LIST_PER_PAGE
            // The loop stops when a page adds no new ids, so a feed that repeats the same page
            // cannot loop forever.
            if (!hasMore || merged.size == before) break
        }

        // Higher ids come first, and only the first twenty of that order are persisted.
        val articles = merged.values.sortedByDescending { it.id }
        if (articles.isEmpty()) return@withContext null

        val sync = CategoryWebArchiveSync(articles)

        categoryArchiveSyncCache[categoryId] = System.currentTimeMillis() to sync
        savePersistedCategoryTopTwenty(context, categoryId, articles)
        sync
    }

    fun cleanAuthorDisplayName(rawAuthor: String): String {
        var name = rawAuthor
            .trim()
            .removePrefix("□")
            .trim()

        // Strips a leading role label with its separator. For example, "□ 文：张三 / 摄" becomes "张三 /
        // 摄" here, and the next step turns it into "张三".
        name = name.replace(
            Regex("^(?:文|作者|撰文|撰稿|图文)\\s*[·•・/｜|：:]\\s*"),
            ""
        )

        name = name
            .replace(Regex("\\s*[/｜|·•]\\s*(?:文|图|摄)$"), "")
            .trim()

        // A blank result, or one fixed name matched case-insensitively, falls back to the default
        // site author string.
        return name.takeUnless { it.isBlank() || it.equals("wei lin", ignoreCase = true) }
            ?: "城市新闻网"
    }

    /**
     * 从正文开头提取作者（可能出现在首段、紧贴首句或单独一行）。
     */
    private fun extractLiteraryAuthorFromHtml(contentHtml: String): String {
        if (contentHtml.isBlank()) return ""
        // Closing block tags and line breaks become newlines, so each paragraph becomes its own
        // line. Non-breaking and ideographic spaces are folded into plain spaces before lines are
        // split.
        val paragraphs = contentHtml
            .replace(Regex("<(?:/p|/div|/h[1-6]|br\\s*/?)>", RegexOption.IGNORE_CASE), "\n")
            .let { cleanHtmlBlockText(it) }
            .replace('\u00A0', ' ')
            .replace('\u3000', ' ')
            .lines()
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotBlank() }

        // Only the first two non-blank lines are searched, and the first pattern that matches
        // returns.
        for (line in paragraphs.take(2)) {
            Regex("""^(?:□\s*)?(?:(?:文|作者|撰文|撰稿|图文)\s*[·•・/｜|：:]\s*)([\u4e00-\u9fa5A-Za-z·]{2,8})""")
                .find(line)?.let { return it.groupValues[1].trim() }

            Regex("""^(?:□\s*)?([\u4e00-\u9fa5]{2,5})(?:\s*[/｜|·•]\s*(?:文|图|摄))?$""")
                .find(line)?.let { return it.groupValues[1].trim() }

            // Matches a 2 to 4 character Chinese name followed by a space and the start of the
            // text. For example, the line "李四 “春天来了”" yields "李四". Unlike the two patterns above,
            // this one does not allow a leading "□".
            Regex("""^([\u4e00-\u9fa5]{2,4})\s+[\u4e00-\u9fa5《“"（(]""")
                .find(line)?.let { return it.groupValues[1].trim() }
        }
        return ""
    }

    fun stripLeadingAuthorFromExcerpt(rawExcerpt: String, author: String): String {
        var text = rawExcerpt
            .replace('\u3000', ' ')
            .replace('\u00A0', ' ')
            .trim()

        // Removes one leading bookmark-style prefix: a boxed name, a labelled credit, or a book
        // title in 《》. Each form must be followed by whitespace to match.
        val bookmarkAuthorPrefix = Regex(
            """^(?:□\s*[\u4e00-\u9fa5]{2,5}\s+|(?:文|作者|撰文|撰稿|图文|来源)\s*[·•・/｜|：:]\s*[\u4e00-\u9fa5A-Za-z·《》]{1,12}\s+|《[^》]{2,14}》\s+)"""
        )

        text = text.replace(bookmarkAuthorPrefix, "").trim()

        val cleanAuthor = cleanAuthorDisplayName(author)
        if (cleanAuthor.isNotBlank() && cleanAuthor != "城市新闻网") {
            // The name is escaped, so it is matched literally even if it contains regex
            // metacharacters.
            val escaped = Regex.escape(cleanAuthor)
            val nameLeadPattern =
                Regex("^(?:(?:文|作者|撰文)\\s*[·•・/｜|：:]?\\s*)?$escaped(?:\\s+|[，,：:｜|·•・/]\\s*)?")
            // For example, author "作者：张三" cleans to "张三", and excerpt "张三，今天下雨" becomes "今天下雨".
            text = text.replace(nameLeadPattern, "").trim()
        }

        return text
            .removePrefix("城市新闻网")
            .trim()
    }

}
