/*
 * Keeps the app's local state in the "mindu_online_prefs" shared preferences: the home channel
 * order, the notification switch, the last notified post id and the liked post ids. It also
 * converts article lists to and from a JSON array string. For notifications,
 * pollLatestAndNotifyIfNeeded fetches the newest articles and hands the first one to
 * sendArticleUpdateNotification. That method checks the switch and the last notified id, posts the
 * notification and then records the id, so the same post is not announced twice. Reading a stored
 * list rebuilds each article's content blocks from its saved HTML and picks a thumbnail from
 * several sources.
 */
package cn.net.ralbenor.app.data

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.R
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduPresetCategories
import cn.net.ralbenor.app.util.AndroidCompatHelper
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton with no per-instance state besides the thumbnail map; all other state lives in shared
 * preferences, so every method needs a Context.
 */
object MinduRepository {
    // 文章 ID 到已知缩略图地址的映射，优先于保存的缩略图使用
    internal val knownPostThumbnails = ConcurrentHashMap<Int, String>()

    /**
     * Returns the defaults only when nothing or a blank string was saved. A saved "0,101" with no
     * other valid ids yields just [0, 101], not the defaults.
     */
    fun loadCustomHomeChannelIds(context: Context): List<Int> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("custom_home_channels_v1", null)
        if (raw.isNullOrBlank()) {
            return MinduPresetCategories.defaultHomeChannelIds
        }
        // Tokens that are not integers are dropped. For example, " 5,abc,7,5" parses to [5, 7, 5],
        // and the loop below turns that into [0, 101, 5, 7] when 5 and 7 are in the pool.
        val parsed = raw.split(",").mapNotNull { it.trim().toIntOrNull() }
        // 频道 0 与 101 固定在最前，其余只保留频道池中存在的 ID
        val result = mutableListOf(0, 101)
        for (id in parsed) {
            if (id != 0 && id != 101 && !result.contains(id)) {
                if (MinduPresetCategories.allPoolCategories.any { it.id == id }) {
                    result.add(id)
                }
            }
        }
        return result
    }

    /**
     * Puts 0 and 101 first and drops duplicates, but does not check the channel pool; unknown ids
     * are filtered out on the next load. For example, [7, 0, 7, 3] is stored as "0,101,7,3", and
     * an empty list is stored as "0,101".
     */
    fun saveCustomHomeChannelIds(context: Context, ids: List<Int>) {
        val normalized = mutableListOf(0, 101)
        for (id in ids) {
            if (id != 0 && id != 101 && !normalized.contains(id)) {
                normalized.add(id)
            }
        }
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("custom_home_channels_v1", normalized.joinToString(",")).apply()
    }

    // --- 实时通知设置 ---
    fun isNotificationEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("notify_enabled_v1", true) // 默认开启
    }

    /**
     * The switch is saved first, and notifications already shown are cleared only when it is
     * turned off.
     */
    fun setNotificationEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("notify_enabled_v1", enabled).apply()
        if (!enabled) cancelAllNotifications(context)
    }

    /**
     * A null or wrong-typed service makes this a no-op, and any exception from cancelAll is
     * swallowed.
     */
    fun cancelAllNotifications(context: Context) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancelAll()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns silently when the switch is off, when the article was already notified and forcePush
     * is false, or when no NotificationManager is available. Because any exception is swallowed
     * before the id is recorded, a failed post can be retried by a later call.
     */
    fun sendArticleUpdateNotification(context: Context, article: MinduArticle, forcePush: Boolean = false) {
        if (!isNotificationEnabled(context)) return
        try {
            val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
            // A missing key reads as 0, so an article whose id is 0 counts as already notified
            // unless forcePush is set.
            val lastNotifiedId = prefs.getInt("last_notified_post_id_v1", 0)

            // forcePush 时总是推送；否则仅在与上次推送的文章 ID 不同时推送
            if (!forcePush && lastNotifiedId == article.id) return

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

            // Channels exist only from API 26 on. Creating a channel with the same id again keeps
            // the existing one, so repeating this on every call is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel(
                    "mindu_article_updates",
                    "闽都在线文章更新",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "实时推送闽都在线最新文章更新通知"
                }
                notificationManager.createNotificationChannel(channel)
            }

            // CLEAR_TOP reuses a running MainActivity; the extra carries the article id so the
            // activity can open that post.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("notify_article_id", article.id)
            }
            val pendingIntent = AndroidCompatHelper.activityPendingIntent(
                context, article.id, intent
            )

            // The first category name becomes the title tag, as in "[tag] title". With no
            // categories, a fixed fallback label is used, and a blank excerpt is replaced by a
            // fixed prompt in both the short and expanded text.
            val categoryTag = article.categoryNames.firstOrNull() ?: "最新更新"
            val notification = NotificationCompat.Builder(context, "mindu_article_updates")
                .setSmallIcon(R.drawable.mindu_icon)
                .setContentTitle("[$categoryTag] ${article.title}")
                .setContentText(article.excerpt.ifBlank { "点击阅读闽都在线最新文章" })
                .setStyle(NotificationCompat.BigTextStyle().bigText(article.excerpt.ifBlank { "点击阅读闽都在线最新文章" }))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // Every article is posted under the same notification id, so a newer update replaces
            // the previous one instead of stacking.
            notificationManager.notify(3201, notification)
            // The id is stored only after notify returns, which is what the duplicate check above
            // compares against.
            prefs.edit().putInt("last_notified_post_id_v1", article.id).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * A failed fetch gives null through getOrNull and an empty list gives no notification. The
     * fetched list is returned either way so the caller can show it without fetching again.
     */
    suspend fun pollLatestAndNotifyIfNeeded(context: Context, forcePushCurrent: Boolean = false): List<MinduArticle>? {
        val result = fetchArticles(0, 1, 14)
        val latestList = result.getOrNull()
        if (!latestList.isNullOrEmpty() && isNotificationEnabled(context)) {
            sendArticleUpdateNotification(context, latestList[0], forcePush = forcePushCurrent)
        }
        return latestList
    }

    /**
     * Writes every displayed field plus the raw HTML, but not contentBlocks, which
     * deserializeArticleList rebuilds from rawHtmlContent. Category ids and names are written as
     * nested JSON arrays.
     */
    internal fun serializeArticleList(list: List<MinduArticle>): String {
        val jsonArray = JSONArray()
        for (article in list) {
            val obj = JSONObject().apply {
                put("id", article.id)
                put("title", article.title)
                put("excerpt", article.excerpt)
                put("date", article.date)
                put("shortTime", article.shortTime)
                put("shortDateWithWeek", article.shortDateWithWeek)
                put("commentCount", article.commentCount)
                put("viewCount", article.viewCount)
                put("likeCount", article.likeCount)
                put("author", article.author)
                put("editorName", article.editorName)
                put("readingTime", article.readingTime)
                put("link", article.link)
                put("thumbnailUrl", article.thumbnailUrl)
                put("rawHtmlContent", article.rawHtmlContent)
                put("hasVideo", article.hasVideo)
                put("hasAudio", article.hasAudio)
                val idsArray = JSONArray()
                for (id in article.categoryIds) {
                    idsArray.put(id)
                }
                put("categoryIds", idsArray)
                val namesArray = JSONArray()
                for (name in article.categoryNames) {
                    namesArray.put(name)
                }
                put("categoryNames", namesArray)
            }
            jsonArray.put(obj)
        }
        return jsonArray.toString()
    }

    /**
     * Any exception from a malformed entry discards the whole list and returns it empty rather
     * than partial.
     */
    private fun deserializeArticleList(raw: String): List<MinduArticle> {
        val result = mutableListOf<MinduArticle>()
        try {
            val jsonArray = JSONArray(raw)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val html = obj.optString("rawHtmlContent", "")
                val blocks = parseHtmlToBlocks(html)
                val catIds = mutableListOf<Int>()
                val idsArray = obj.optJSONArray("categoryIds")
                if (idsArray != null) {
                    for (j in 0 until idsArray.length()) catIds.add(idsArray.optInt(j))
                }
                val catNames = mutableListOf<String>()
                val namesArray = obj.optJSONArray("categoryNames")
                if (namesArray != null) {
                    for (j in 0 until namesArray.length()) catNames.add(namesArray.optString(j))
                }
                val id = obj.optInt("id")
                // A stored view count is used only when the object also has an editorName key, and
                // a negative value is clamped. So {"viewCount":-5,"editorName":"x"} gives 0, and a
                // view count of 40 without editorName also gives 0.
                val viewCount = if (obj.has("editorName")) obj.optInt("viewCount", 0).coerceAtLeast(0) else 0
                val editorName = obj.optString("editorName", "wei lin").ifBlank { "wei lin" }
                // Audio is flagged if the stored flag is true, a parsed block is an AudioBlock, or
                // the HTML contains "<audio" in any letter case.
                val hasAudio = obj.optBoolean("hasAudio", false) || blocks.any { it is ContentBlock.AudioBlock } || html.contains("<audio", ignoreCase = true)
                val normalizedThumbUrl = normalizeAssetUrl(obj.optString("thumbnailUrl"))
                // An id missing from the map gives an empty string, which falls through to the
                // stored URL.
                val knownThumb = knownPostThumbnails[id].orEmpty()
                val thumbnailUrl = if (knownThumb.isNotBlank()) {
                    knownThumb
                } else if (isValidArticleImageUrl(normalizedThumbUrl) && !isFallbackOrPlaceholderImageUrl(normalizedThumbUrl)) {
                    normalizedThumbUrl
                } else {
                    // When the stored URL is invalid or a placeholder, the first valid image in
                    // the body is used, and an empty string is used when there is none.
                    blocks.filterIsInstance<ContentBlock.ImageBlock>().firstOrNull { isValidArticleImageUrl(it.url) }?.url.orEmpty()
                }

                // Missing text fields fall back to fixed defaults, and an empty category-name list
                // becomes a single default name so the notification tag and UI always have one.
                result.add(
                    MinduArticle(
                        id = id,
                        title = obj.optString("title"),
                        excerpt = obj.optString("excerpt"),
                        date = obj.optString("date"),
                        shortTime = obj.optString("shortTime", ""),
                        shortDateWithWeek = obj.optString("shortDateWithWeek", ""),
                        commentCount = obj.optInt("commentCount", 0),
                        viewCount = viewCount,
                        likeCount = obj.optInt("likeCount", 0),
                        author = obj.optString("author", "闽都在线"),
                        editorName = editorName,
                        readingTime = obj.optString("readingTime", "3 分钟"),
                        link = obj.optString("link"),
                        thumbnailUrl = thumbnailUrl,
                        categoryIds = catIds,
                        categoryNames = catNames.ifEmpty { listOf("闽都文化") },
                        rawHtmlContent = html,
                        contentBlocks = blocks,
                        hasVideo = obj.optBoolean("hasVideo", false),
                        hasAudio = hasAudio
                    )
                )
            }
        } catch (_: Exception) {
            return emptyList()
        }
        return result
    }

    /**
     * A missing key gives an empty set, and so does an empty stored string, since its one blank
     * token fails toIntOrNull. Repeated ids collapse into one.
     */
    fun loadLikedPostIds(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("liked_post_ids_v1", null) ?: return emptySet()
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    /**
     * An empty set is stored as an empty string, which loadLikedPostIds reads back as an empty
     * set.
     */
    internal fun saveLikedPostIds(context: Context, ids: Set<Int>) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("liked_post_ids_v1", ids.joinToString(",")).apply()
    }

}
