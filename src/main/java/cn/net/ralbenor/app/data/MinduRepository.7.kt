/*
 * Turns HTML snippets from posts into plain text, turns ISO-style timestamps into short display
 * strings, and stores the app's local state. That state is bookmarks, search keywords, reading
 * history, per-post comments and three display settings, all kept in the private
 * "mindu_online_prefs" shared preferences under "_v1" keys. Article lists are stored through the
 * serialize/deserialize pair, while keywords and comments are stored as JSON arrays. Every save
 * writes with apply(), so the disk write happens in the background, but a later load in the same
 * process sees the new value.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import android.text.Html
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduComment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 6 of 14 of the MinduRepository class. This part covers text cleanup,
// date formatting, and saving and loading bookmarks, search history, reading history, local
// comments and display preferences through shared preferences.
// Members used here, declared in other parts:
//   fun serializeArticleList(list: List<MinduArticle>): String
//   private fun deserializeArticleList(raw: String): List<MinduArticle>
object MinduRepository {

    /**
     * Produces a single line: every run of whitespace, including newlines from block tags, becomes
     * one space. Blank input returns an empty string without parsing.
     */
    fun cleanHtmlText(rawHtml: String): String {
        if (rawHtml.isBlank()) return ""
        // Double-escaped "&amp;nbsp;" must be replaced before parsing, because fromHtml would
        // decode it to the literal text "&nbsp;" rather than a space.
        var safeHtml = rawHtml
            .replace(Regex("&amp;nbsp;?", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), " ")

        // Any "&nbsp" text still left after decoding is removed, and real non-breaking spaces
        // (U+00A0) become plain spaces so that the \s+ collapse below treats them like other
        // spaces.
        val text = Html.fromHtml(safeHtml, Html.FROM_HTML_MODE_COMPACT).toString()
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), "")
            .replace('\u00A0', ' ')
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Keeps paragraph structure: each line is tidied on its own, outer blank lines are dropped,
     * and no more than one empty line is kept between paragraphs.
     */
    fun cleanHtmlBlockText(rawHtml: String): String {
        if (rawHtml.isBlank()) return ""
        // fromHtml collapses raw newlines, so <br> and </p> are first marked with this plain-text
        // token, which survives parsing and is turned into "\n" afterwards.
        val lineBreakToken = "[[MINDU_LINE_BREAK]]"
        val safeHtml = rawHtml
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), lineBreakToken)
            .replace(Regex("</p\\s*>", RegexOption.IGNORE_CASE), "</p>$lineBreakToken")
            .replace(Regex("&amp;nbsp;?", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), " ")
        val text = Html.fromHtml(safeHtml, Html.FROM_HTML_MODE_COMPACT).toString()
            .replace(Regex("&nbsp;?", RegexOption.IGNORE_CASE), "")
            .replace('\u00A0', ' ')
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace(lineBreakToken, "\n")

        // Spaces and tabs are collapsed inside each line only, so newlines are kept; a result made
        // only of blank lines returns "".
        val cleanedLines = text.split('\n')
            .map { line -> line.replace(Regex("[ \\t]+"), " ").trim() }
            .dropWhile { it.isBlank() }
            .dropLastWhile { it.isBlank() }
        if (cleanedLines.isEmpty()) return ""

        // Runs of three or more newlines are cut to two, so "a\n\n\n\nb" becomes "a\n\nb".
        return cleanedLines
            .joinToString("\n")
            .replace(Regex("\\n{3,}"), "\n\n")
    }

    /**
     * Reads the first ten characters as year-month-day, so a string such as "YYYY-03-05..." gives
     * "YYYY年3月5日". Leading zeros are dropped, and an all-zero part becomes "1". Shorter strings,
     * or strings without exactly three dash parts, are returned unchanged.
     */
    private fun formatWpDate(raw: String): String {
        if (raw.length >= 10) {
            val datePart = raw.substring(0, 10)
            val parts = datePart.split("-")
            if (parts.size == 3) {
                val year = parts[0]
                val month = parts[1].trimStart('0').ifEmpty { "1" }
                val day = parts[2].trimStart('0').ifEmpty { "1" }
                return "${year}年${month}月${day}日"
            }
        }
        return raw
    }

    /**
     * For "YYYY-MM-DDTHH:MM..." this takes MM-DD (characters 5–9) and HH:MM (characters 11–15) and
     * returns "MM-DD HH:MM". Other input is cut to its first ten characters.
     */
    private fun formatShortTime(raw: String): String {
        if (raw.length >= 16 && raw.contains("T")) {
            val timePart = raw.substring(11, 16)
            val datePart = raw.substring(5, 10)
            return "$datePart $timePart"
        }
        return raw.take(10)
    }

    /**
     * Returns "MM/DD" plus a Chinese weekday, such as "03/05 周二". If parsing fails, the fallback
     * is the same MM/DD with no weekday. Input shorter than ten characters gives "今日".
     */
    private fun formatShortDateWithWeek(raw: String): String {
        if (raw.length >= 10) {
            try {
                val sdfInput = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val datePart = raw.substring(0, 10)
                val parsedDate = sdfInput.parse(datePart)
                if (parsedDate != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = parsedDate
                    val month = String.format(Locale.CHINA, "%02d", calendar.get(Calendar.MONTH) + 1)
                    val day = String.format(Locale.CHINA, "%02d", calendar.get(Calendar.DAY_OF_MONTH))
                    val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                    // subtracting 1 indexes this Sunday-first array.
                    val weekDay = weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
                    return "$month/$day $weekDay"
                }
            } catch (e: Exception) {
                // Fallback to simple substring
            }
            // Reached on a parse exception or a null result. For example, "YYYY-03-05" becomes
            // "03/05".
            return raw.substring(5, 10).replace("-", "/")
        }
        return "今日"
    }

    /**
     * A missing key returns an empty list. Decoding a stored string is left to
     * deserializeArticleList.
     */
    fun loadBookmarks(context: Context): List<MinduArticle> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("bookmarked_articles_v1", null) ?: return emptyList()
        return deserializeArticleList(raw)
    }

    fun saveBookmarks(context: Context, articles: List<MinduArticle>) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("bookmarked_articles_v1", serializeArticleList(articles)).apply()
    }

    /**
     * The default argument is evaluated on the caller's thread before the switch to
     * Dispatchers.IO. The body returns the given list as it is.
     */
    suspend fun syncBookmarksWithBackend(
        context: Context,
        currentBookmarks: List<MinduArticle> = loadBookmarks(context)
    ): List<MinduArticle> = withContext(Dispatchers.IO) {
        currentBookmarks
    }

    /**
     * On first use (no stored key), three default keywords are saved and returned. Stored entries
     * are trimmed, blanks are skipped and duplicates are kept only once, in their stored order.
     * Malformed JSON gives an empty list.
     */
    fun loadSearchHistory(context: Context): List<String> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("search_history_v1", null) ?: run {
            val initialHistory = listOf("三坊七巷", "福州话", "古厝")
            saveSearchHistory(context, initialHistory)
            return initialHistory
        }
        return try {
            val array = org.json.JSONArray(raw)
            val history = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val keyword = array.optString(i).trim()
                if (keyword.isNotBlank() && keyword !in history) {
                    history.add(keyword)
                }
            }
            history
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Trims, drops blanks, removes duplicates keeping the first occurrence, and stores at most 20
     * keywords.
     */
    fun saveSearchHistory(context: Context, history: List<String>) {
        val array = org.json.JSONArray()
        history
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(20)
            .forEach(array::put)
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("search_history_v1", array.toString()).apply()
    }

    /**
     * Moves the trimmed keyword to the front, removing its older copy, so searching for an
     * existing keyword reorders the list rather than adding to it. A blank keyword leaves the
     * history unchanged and returns it.
     */
    fun addSearchHistoryKeyword(context: Context, keyword: String): List<String> {
        val normalizedKeyword = keyword.trim()
        if (normalizedKeyword.isBlank()) return loadSearchHistory(context)

        val currentHistory = loadSearchHistory(context)
        val updatedHistory = (listOf(normalizedKeyword) + currentHistory.filterNot { it == normalizedKeyword }).take(20)
        saveSearchHistory(context, updatedHistory)
        return updatedHistory
    }

    /**
     * Matches by exact string equality, then saves and returns the remaining list.
     */
    fun removeSearchHistoryKeyword(context: Context, keyword: String): List<String> {
        val updatedHistory = loadSearchHistory(context).filterNot { it == keyword }
        saveSearchHistory(context, updatedHistory)
        return updatedHistory
    }

    fun loadHistory(context: Context): List<MinduArticle> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("reading_history_v1", null) ?: return emptyList()
        return deserializeArticleList(raw)
    }

    /**
     * Keeps the first 50 entries of the given list in their current order, so whatever the caller
     * puts at the front survives.
     */
    fun saveHistory(context: Context, articles: List<MinduArticle>) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        // Limit history to 50 entries
        val truncated = articles.take(50)
        prefs.edit().putString("reading_history_v1", serializeArticleList(truncated)).apply()
    }

    /**
     * Scans the whole stored array and returns only comments whose postId matches. Missing fields
     * fall back to 0, "热心读者" or "". Any JSON error discards all matches and returns an empty list.
     */
    private fun loadLocalComments(context: Context, postId: Int): List<MinduComment> {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("local_comments_v1", null) ?: return emptyList()
        val list = mutableListOf<MinduComment>()
        try {
            val arr = org.json.JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                if (obj.optInt("postId") == postId) {
                    list.add(
                        MinduComment(
                            id = obj.optInt("id"),
                            postId = obj.optInt("postId"),
                            authorName = obj.optString("authorName", "热心读者"),
                            date = obj.optString("date", ""),
                            content = obj.optString("content", "")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return list
    }

    /**
     * All posts share one array. Unreadable stored JSON is replaced by an empty array, so the new
     * comment is still saved.
     */
    private fun saveLocalComment(context: Context, comment: MinduComment) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("local_comments_v1", "[]") ?: "[]"
        val arr = runCatching { org.json.JSONArray(raw) }.getOrDefault(org.json.JSONArray())
        val newArr = org.json.JSONArray()
        
        // Put our new comment first
        val commentObj = org.json.JSONObject()
        commentObj.put("id", comment.id)
        commentObj.put("postId", comment.postId)
        commentObj.put("authorName", comment.authorName)
        commentObj.put("date", comment.date)
        commentObj.put("content", comment.content)
        newArr.put(commentObj)
        
        // Keep at most 100 of the older stored comments after it
        val limit = minOf(arr.length(), 100)
        for (i in 0 until limit) {
            newArr.put(arr.getJSONObject(i))
        }
        prefs.edit().putString("local_comments_v1", newArr.toString()).apply()
    }

    /**
     * The theme, font-scale and nav-bar settings are stored as plain name strings and returned
     * without any checking. If a key is absent, the defaults MODERN_LIGHT, NORMAL and SOLID apply.
     */
    fun loadThemeName(context: Context): String {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getString("reading_theme_v1", "MODERN_LIGHT") ?: "MODERN_LIGHT"
    }

    fun saveThemeName(context: Context, themeName: String) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("reading_theme_v1", themeName).apply()
    }

    fun loadFontScaleName(context: Context): String {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getString("font_scale_v1", "NORMAL") ?: "NORMAL"
    }

    fun saveFontScaleName(context: Context, scaleName: String) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("font_scale_v1", scaleName).apply()
    }

    fun loadNavBarOpacityName(context: Context): String {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        return prefs.getString("nav_bar_opacity_v1", "SOLID") ?: "SOLID"
    }

    fun saveNavBarOpacityName(context: Context, opacityName: String) {
        val prefs = context.getSharedPreferences("mindu_online_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("nav_bar_opacity_v1", opacityName).apply()
    }
}
