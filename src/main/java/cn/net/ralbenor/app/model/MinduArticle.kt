/*
 * Holds one article as an immutable value, keeping both the raw HTML and its parsed content
 * blocks.
 */
package cn.net.ralbenor.app.model

/**
 * Counts default to zero and the short date strings to empty, so callers may omit them.
 */
data class MinduArticle(
    val id: Int,
    val title: String,
    val excerpt: String,
    val date: String,
    val shortTime: String = "",
    val shortDateWithWeek: String = "",
    val commentCount: Int = 0,
    val viewCount: Int = 0,
    val likeCount: Int = 0,
    val author: String,
    val readingTime: String,
    val link: String,
    val thumbnailUrl: String,
    val categoryIds: List<Int>,
    val categoryNames: List<String>,
    val rawHtmlContent: String,
    val blocks: List<ContentBlock>,        // Parsed structured content
    val hasVideo: Boolean = false,
    val hasAudio: Boolean = false,
    val editorName: String = "lin haoran"     // 编辑落款署名
)
