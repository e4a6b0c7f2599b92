/*
 * Turns one WordPress REST post or page JSON object into a MinduArticle, and keeps a shared
 * id-to-cover cache fed from listing-card HTML. parseArticleJson reads fields in a fixed order:
 * dates, title, categories mapped to top-level ids, Yoast author and reading time, and comment
 * count. It then parses content blocks, picks a cover through a six-step fallback chain, and works
 * out the author, media flags, excerpt and likes. Its last cover step reads knownPostThumbnails,
 * so that step only helps once harvestPostThumbnailsFromHtml has seen a card for the same id.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduPresetCategories
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object MinduRepository {

    /** 自 WP 卡片 HTML 学到的「文章 id → 封面 URL」 */
    internal val knownPostThumbnails = ConcurrentHashMap<Int, String>()

    /**
     * Missing keys fall back to defaults rather than throwing: id 0, an empty date, a link built
     * from the id, and fallbackCategoryName as the title when the cleaned title is blank. isPage
     * only matters when no category survives.
     */
    fun parseArticleJson(obj: JSONObject, isPage: Boolean, fallbackCategoryName: String): MinduArticle {
        val id = obj.optInt("id", 0)
        val rawDate = obj.optString("date", "")
        val date = formatWpDate(rawDate)
        val shortTime = formatShortTime(rawDate)
        val shortDateWithWeek = formatShortDateWithWeek(rawDate)
        val link = obj.optString("link", "https://www.news-portal.example/?p=$id")
        val titleObj = obj.optJSONObject("title")
        val titleRaw = titleObj?.optString("rendered", "") ?: ""
        val title = cleanHtmlText(titleRaw).ifBlank { fallbackCategoryName }
        
        val contentObj = obj.optJSONObject("content")
        val contentRendered = contentObj?.optString("rendered", "") ?: ""

        // 提取摘要/简介
        val excerptObj = obj.optJSONObject("excerpt")
        val excerptRaw = excerptObj?.optString("rendered", "") ?: ""

        // 获取所有分类 ID，并归一化到一级分类
        val catIds = mutableListOf<Int>()
        val catNames = mutableListOf<String>()
        val categoriesArr = obj.optJSONArray("categories")
        if (categoriesArr != null) {
            for (i in 0 until categoriesArr.length()) {
                val cid = categoriesArr.optInt(i)
                // optInt yields 0 for non-numeric entries, so those and non-positive ids are
                // skipped.
                if (cid > 0) {
                    val topId = MinduPresetCategories.normalizeToTopCategoryId(cid)
                    // Several subcategories can map to one top id, and this check keeps catIds
                    // unique and index-aligned with catNames. For example, if ids 12 and 15 both
                    // normalise to 3, the result is [3] with a single name.
                    if (!catIds.contains(topId)) {
                        catIds.add(topId)
                        catNames.add(MinduPresetCategories.getCategoryName(topId))
                    }
                }
            }
        }

        // With no usable category, posts get a fixed default name and pages get the caller's
        // fallback. catIds stays empty in both cases, so the two lists can differ in length.
        if (catNames.isEmpty()) catNames.add(if (isPage) fallbackCategoryName else "闽都文化")
        
        // 解析 Yoast 头部 SEO 元数据
        val yoast = obj.optJSONObject("yoast_head_json")
        // A missing or blank Yoast author becomes the literal default editor name, which the next
        // step replaces with the site label. rawAuthor itself is still returned as yoastAuthor.
        val rawAuthor = yoast?.optString("author", "")?.trim()?.takeIf { it.isNotBlank() } ?: "sample editor"
        // 默认编辑名称替换为站点名称
        val testAuthor = if (rawAuthor.equals("sample editor", ignoreCase = true)) {
            "示例资讯"
        } else {
            rawAuthor
        }
        // Reading time comes from the Yoast twitter_misc map under its label key and defaults to a
        // three-minute string.
        val readingTime = yoast?.optJSONObject("twitter_misc")?.optString("预计阅读时间", "")?.takeIf { it.isNotBlank() } ?: "3 分钟"
        
        val schema = yoast?.optJSONObject("schema")
        val graphArr = schema?.optJSONArray("@graph")
        var commentCount = 0
        // Only the first graph node carrying commentCount is used. A non-numeric value there gives
        // 0 and still ends the search.
        if (graphArr != null) {
            for (i in 0 until graphArr.length()) {
                val item = graphArr.optJSONObject(i) ?: continue
                if (item.has("commentCount")) {
                    commentCount = item.optInt("commentCount", 0)
                    break
                }
            }
        }
        
        // 解析内容块 (图片与段落)
        val blocks = parseHtmlToBlocks(contentRendered)
        
        var thumbnailUrl = ""
        
        // 1. 优先从 _embedded 的特色图片提取
        val embedded = obj.optJSONObject("_embedded")
        val mediaArr = embedded?.optJSONArray("wp:featuredmedia")
        // Only the first featured media entry is read. Sizes are tried in the listed order, and
        // later iterations are skipped once thumbnailUrl is set. For example, an invalid large
        // size plus a valid medium_large yields medium_large.
        if (mediaArr != null && mediaArr.length() > 0) {
            val mediaObj = mediaArr.optJSONObject(0)
            val sizes = mediaObj?.optJSONObject("media_details")?.optJSONObject("sizes")
            listOf("large", "medium_large", "full", "medium").forEach { k ->
                if (thumbnailUrl.isBlank()) {
                    val raw = sizes?.optJSONObject(k)?.optString("source_url", "") ?: ""
                    val candidate = normalizeAssetUrl(raw)
                    if (isValidArticleImageUrl(candidate)) {
                        thumbnailUrl = candidate
                    }
                }
            }
            // The media's own source_url is tried only when no listed size passed validation.
            if (thumbnailUrl.isBlank()) {
                val fullUrl = mediaObj?.optString("source_url", "") ?: ""
                val candidate = normalizeAssetUrl(fullUrl)
                if (isValidArticleImageUrl(candidate)) {
                    thumbnailUrl = candidate
                }
            }
        }
        
        // 2. 从 og_image 提取
        if (thumbnailUrl.isBlank()) {
            // Open Graph images are scanned in order, and the first valid URL wins.
            val ogImageArr = yoast?.optJSONArray("og_image")
            if (ogImageArr != null && ogImageArr.length() > 0) {
                for (i in 0 until ogImageArr.length()) {
                    val obj = ogImageArr.optJSONObject(i)
                    val raw = obj?.optString("url", "") ?: ""
                    val candidate = normalizeAssetUrl(raw)
                    if (isValidArticleImageUrl(candidate)) {
                        thumbnailUrl = candidate
                        break
                    }
                }
            }
        }

        // 3. 正文第一个图片块
        if (thumbnailUrl.isBlank()) {
            val firstImgBlock = blocks.filterIsInstance<ContentBlock.ImageBlock>().firstOrNull()
            // Unlike the earlier steps, the block URL is not passed through normalizeAssetUrl
            // before it is checked.
            if (firstImgBlock != null && isValidArticleImageUrl(firstImgBlock.url)) {
                thumbnailUrl = firstImgBlock.url
            }
        }

        // 4. 正文 HTML 中的第一个 <img>
        if (thumbnailUrl.isBlank()) {
            // The first extracted URL is taken as-is once it is non-blank; no image check is
            // applied at this step.
            val rawImg = extractImgUrlsFromFragment(contentRendered).firstOrNull()
            if (!rawImg.isNullOrBlank()) {
                thumbnailUrl = rawImg
            }
        }
        
        // 5. 兜底：schema 中必须是真实 jpg/png/webp/gif，跳过机构 / 人物 / logo
        if (thumbnailUrl.isBlank() && graphArr != null) {
            for (i in 0 until graphArr.length()) {
                val item = graphArr.optJSONObject(i) ?: continue
                val type = item.optString("@type", "").lowercase()
                val refId = item.optString("@id", "").lowercase()
                // Organisation and person nodes, and logo or person schema ids, are skipped by
                // substring match on the lowercased @type and @id. Their logos and avatars
                // therefore never become covers.
                val skipSchema = type.contains("organization") ||
                    type.contains("person") ||
                    refId.contains("/schema/logo") ||
                    refId.contains("/schema/person")
                if (skipSchema) continue
                // Within each node, thumbnailUrl is preferred, then contentUrl, then url.
                val raw = item.optString("thumbnailUrl", "").ifBlank {
                    item.optString("contentUrl", "").ifBlank { item.optString("url", "") }
                }
                val candidate = normalizeAssetUrl(raw)
                if (!isValidArticleImageUrl(candidate)) continue
                // Besides passing validation, the URL must end in an image extension, optionally
                // followed by a query string. So a.jpg?w=300 passes, while a.jpg#x or /image does
                // not.
                if (candidate.matches(Regex(".*\\.(jpg|jpeg|png|webp|gif)(\\?.*)?$", RegexOption.IGNORE_CASE))) {
                    thumbnailUrl = candidate
                    break
                }
            }
        }

        // 6. 使用从卡片 HTML 收集到的封面
        if (thumbnailUrl.isBlank()) {
            // Yields an empty string when no card for this id was harvested, so the article can
            // end with no cover.
            thumbnailUrl = knownPostThumbnails[id].orEmpty()
        }

        // 提取作者/来源
        // 1. 尝试从正文第一个 SubtitleAuthor 块提取
        // 2. 如果没有，尝试从正文 HTML 中提取作者
        val firstSubtitle = blocks.filterIsInstance<ContentBlock.SubtitleAuthor>().firstOrNull()
        // A subtitle line counts as a byline only when it is 2 to 16 characters long; otherwise
        // the author is sought in the HTML. Either path falls back to the Yoast-derived name when
        // cleaning leaves nothing.
        var finalAuthor = if (firstSubtitle != null && firstSubtitle.text.length in 2..16) {
            cleanAuthorDisplayName(firstSubtitle.text).ifBlank { testAuthor }
        } else {
            extractLiteraryAuthorFromHtml(contentRendered).ifBlank { testAuthor }
        }

        // Flags are set from parsed blocks or from raw markup, so media the block parser drops is
        // still detected. Audio also counts bare links to common audio file extensions.
        val hasVideo = blocks.any { it is ContentBlock.VideoBlock } ||
            contentRendered.contains("<video", ignoreCase = true)
        val hasAudio = blocks.any { it is ContentBlock.AudioBlock } ||
            contentRendered.contains("<audio", ignoreCase = true) ||
            Regex("https?://[^\\s\"'<>]+\\.(mp3|m4a|wav|ogg|aac)(\\?[^\\s\"'<>]*)?", RegexOption.IGNORE_CASE).containsMatchIn(contentRendered)

        // 清理摘要，若以 SubtitleAuthor 作者行开头则将其剥离
        var cleanedExcerpt = cleanHtmlText(excerptRaw).replace("\u2026", "...")
        // The excerpt is compared with the raw subtitle text, not the cleaned author name. When it
        // does not start with that text, the site-label prefix is stripped instead.
        if (firstSubtitle != null && cleanedExcerpt.startsWith(firstSubtitle.text)) {
            cleanedExcerpt = cleanedExcerpt.removePrefix(firstSubtitle.text).trim()
        } else {
            cleanedExcerpt = cleanedExcerpt.removePrefix("示例资讯").trim()
        }
        
        // An empty excerpt is rebuilt from paragraph texts joined by spaces and cut to 130
        // characters. For example, paragraphs of 100 and 80 characters give the first 130 of 181.
        if (cleanedExcerpt.isBlank()) {
            cleanedExcerpt = blocks.filterIsInstance<ContentBlock.Paragraph>().joinToString(" ", transform = { it.text }).take(130)
        }

        // 去除摘要开头与作者重复的部分
        cleanedExcerpt = stripLeadingAuthorFromExcerpt(cleanedExcerpt, finalAuthor)

        // 提取点赞数，浏览量初始为 0
        var viewsCount = 0
        var likesCount = 0
        val metaObj = obj.optJSONObject("meta")
        
        // 提取可能的点赞数 (Zan)
        val zanKeys = listOf("specs_zan", "likes", "dot_good", "post_likes_count", "_post_like_count", "zan")
        // Keys are tried in list order, and for each key the top-level field wins over meta. The
        // first non-negative integer ends the search, and non-numeric strings are skipped.
        for (key in zanKeys) {
            val directVal = obj.optString(key, "").toIntOrNull()
            if (directVal != null && directVal >= 0) {
                likesCount = directVal
                break
            }
            val metaVal = metaObj?.optString(key, "")?.toIntOrNull()
            if (metaVal != null && metaVal >= 0) {
                likesCount = metaVal
                break
            }
        }

        return MinduArticle(
            id = id,
            title = title,
            excerpt = cleanedExcerpt,
            date = date,
            shortTime = shortTime,
            shortDateWithWeek = shortDateWithWeek,
            commentCount = commentCount,
            viewsCount = viewsCount,
            likesCount = likesCount,
            author = finalAuthor,
            readingTime = readingTime,
            link = link,
            thumbnailUrl = thumbnailUrl,
            categoryIds = catIds,
            categoryNames = catNames,
            contentHtml = contentRendered,
            blocks = blocks,
            hasVideo = hasVideo,
            hasAudio = hasAudio,
            yoastAuthor = rawAuthor
        )
    }

    /** 从卡片 HTML 中收集文章 id 与封面 URL 的对应关系 */
    internal fun harvestPostThumbnailsFromHtml(html: String) {
        // Blank input returns at once and leaves the map untouched.
        if (html.isBlank()) return
        // Any exception during matching is swallowed, and entries added before it stay in place.
        runCatching {
            // Matches a card tag whose data-url carries a ?p= or &p= id and whose data-img
            // attribute appears later in the same tag.
            val p = "data-url=[\"'][^\"']*[?&]p=(\\d+)[\"'][^>]*data-img=[\"']([^\"']+)[\"']"
            Regex(p, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(html).forEach { m ->
                val id = m.groupValues[1].toIntOrNull() ?: return@forEach
                val u = normalizeAssetUrl(m.groupValues[2])
                // Ids of 0 and URLs that fail validation are dropped. A match for an id already
                // stored replaces its URL.
                if (id > 0 && isValidArticleImageUrl(u)) knownPostThumbnails[id] = u
            }
            // Covers a second layout: an anchor linking to ?p=id whose first child is a
            // thumbnail-wrap div holding an img, with only whitespace between the tags. Because
            // this pass runs second, its URL overwrites a data-img match for the same id.
            val p2 = "<a\\b[^>]*href=[\"'][^\"']*[?&]p=(\\d+)[\"'][^>]*>\\s*<div[^>]*class=[\"'][^\"']*thumbnail-wrap[^\"']*[\"'][^>]*>\\s*<img\\b[^>]*src=[\"']([^\"']+)[\"']"
            Regex(p2, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(html).forEach { m ->
                val id = m.groupValues[1].toIntOrNull() ?: return@forEach
                val u = normalizeAssetUrl(m.groupValues[2])
                if (id > 0 && isValidArticleImageUrl(u)) knownPostThumbnails[id] = u
            }
        }
    }

}
