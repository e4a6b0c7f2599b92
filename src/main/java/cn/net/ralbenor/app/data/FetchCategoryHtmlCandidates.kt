/*
 * Scrapes one category listing page for featured articles and per-post counters. It fetches the
 * page and lets the repository harvest thumbnails first. It then runs case-insensitive regexes
 * over three regions. The intro hero fills the caller's introImg/introDesc Ref holders, the
 * featured showcase yields MinduArticle candidates, and every post-N article block feeds like and
 * view counts into the shared concurrent maps. Map entries only ever rise to the larger of the old
 * and new value, and any thrown error stops parsing and returns the candidates built so far.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

internal fun fetchCategoryHtmlCandidates(
    forceRefresh: Boolean,
    categoryId: Int,
    now: Long,
    introImg: Ref.ObjectRef<String>,
    introDesc: Ref.ObjectRef<String>,
    viewsMap: ConcurrentHashMap<Int, Int>,
    catName: String,
    likesMap: ConcurrentHashMap<Int, Int>,
): List<MinduArticle> {
    val htmlCandidates = mutableListOf<MinduArticle>()
    try {
        // On a forced refresh, appending now as _t gives each request a distinct URL; forceRefresh
        // is also handed to httpGet itself.
        val baseUrl = if (forceRefresh) "https://www.news-portal.example/?cat=$categoryId&_t=$now"
            else "https://www.news-portal.example/?cat=$categoryId"
        val resp = MinduRepository.httpGet(baseUrl, forceRefresh)
        MinduRepository.harvestPostThumbnailsFromHtml(resp)

        // 专题头：<section class="archive-intro-hero">
        val introRegex = Regex("<section\\b[^>]*class=[\"'][^\"']*archive-intro-hero[^\"']*[\"'][^>]*>(.*?)</section>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        // Only the first matching intro section is read; if it is absent the empty string skips
        // the whole intro block.
        val introHtml = introRegex.find(resp)?.groupValues?.get(1).orEmpty()
        if (introHtml.isNotBlank()) {
            val imgRegex = Regex("<img\\b[^>]*\\bsrc=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            val descRegex = Regex("<p\\b[^>]*class=[\"'][^\"']*archive-intro-desc[^\"']*[\"'][^>]*>(.*?)</p>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            
            val img = imgRegex.find(introHtml)?.groupValues?.get(1).orEmpty()
            val normalized = MinduRepository.normalizeAssetUrl(img)
            // The Ref holders are written only when a valid image or a non-blank description is
            // found, so the caller's earlier values survive otherwise.
            if (MinduRepository.isValidArticleImageUrl(normalized)) introImg.element = normalized
            val rawDesc = descRegex.find(introHtml)?.groupValues?.get(1).orEmpty()
            val desc = MinduRepository.cleanHtmlText(rawDesc).trim()
            if (desc.isNotBlank()) introDesc.element = desc
        }
        
        // 解析 <section class="archive-featured-showcase">
        val featuredRegex = Regex("<section\\b[^>]*class=[\"'][^\"']*archive-featured-showcase[^\"']*[\"'][^>]*>(.*?)</section>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        val featuredHtml = featuredRegex.find(resp)?.groupValues?.get(1).orEmpty()

        if (featuredHtml.isNotBlank()) {
            val featuredArticleRegex = Regex("<article\\b[^>]*class=[\"'][^\"']*archive-featured-card[^\"']*[\"'][^>]*>(.*?)</article>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            for (cardMatch in featuredArticleRegex.findAll(featuredHtml)) {
                val item = cardMatch.groupValues[1]
                // 解析 href 取得 pid
                val hrefRegex = Regex("<a\\b[^>]*\\bhref=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                val href = hrefRegex.find(item)?.groupValues?.get(1).orEmpty().trim()
                // The post id comes from a p= query parameter, else from a trailing numeric path
                // segment, e.g. "?cat=3&p=42" gives 42 and "/posts/123.html" or "/posts/123/"
                // gives 123.
                var pid = Regex("[?&]p=(\\d+)").find(href)?.groupValues?.get(1)?.toIntOrNull()
                if (pid == null) {
                    pid = Regex("""/(\d+)(?:\.html|/)?$""").find(href)?.groupValues?.get(1)?.toIntOrNull()
                }
                // Cards without a positive id are dropped before any thumbnail or counter is
                // recorded for them.
                if (pid == null || pid <= 0) continue
                val imgRegex = Regex("<img\\b[^>]*\\bsrc=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                val imgVal = imgRegex.find(item)?.groupValues?.get(1).orEmpty()
                val img = MinduRepository.normalizeAssetUrl(imgVal).takeIf { MinduRepository.isValidArticleImageUrl(it) }.orEmpty()
                // The thumbnail is cached by id even if the card is skipped next for a blank
                // title.
                if (img.isNotBlank()) MinduRepository.knownPostThumbnails[pid] = img
                val titleRegex = Regex("<h3\\b[^>]*class=[\"'][^\"']*card-title[^\"']*[\"'][^>]*>(.*?)</h3>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                val title = MinduRepository.cleanHtmlText(titleRegex.find(item)?.groupValues?.get(1).orEmpty()).trim()
                if (title.isBlank()) continue
                
                val excerptRegex = Regex("<p\\b[^>]*class=[\"'][^\"']*card-excerpt[^\"']*[\"'][^>]*>(.*?)</p>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                val summary = MinduRepository.cleanHtmlText(excerptRegex.find(item)?.groupValues?.get(1).orEmpty()).trim()
                val dateRegex = Regex("<span\\b[^>]*class=[\"'][^\"']*card-date[^\"']*[\"'][^>]*>(.*?)</span>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                val dateText = dateRegex.find(item)?.groupValues?.get(1)?.let { MinduRepository.cleanHtmlText(it).trim() }.orEmpty()
                
                // 解析阅读数 <span class="card-views">... 阅读</span>
                val viewsRegex = Regex("<span\\b[^>]*class=[\"'][^\"']*card-views[^\"']*[\"'][^>]*>.*?(\\d+)\\s*阅读", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                // The lazy prefix stops at the first digits followed by the views suffix, e.g.
                // "128 阅读" gives 128; no match yields 0, which is still stored as the article's
                // viewCount.
                val cardViews = viewsRegex.find(item)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                if (cardViews > 0) {
                    // Keeping the maximum means a lower count from a later or stale source never
                    // overwrites a higher one.
                    viewsMap[pid] = maxOf(viewsMap[pid] ?: 0, cardViews)
                }
                
                htmlCandidates.add(
                    MinduArticle(
                        id = pid,
                        title = title,
                        excerpt = summary,
                        date = dateText,
                        viewCount = cardViews,
                        author = "示例资讯",
                        readingTime = "3 分钟",
                        link = if (href.isNotBlank()) MinduRepository.normalizeAssetUrl(href) else "https://www.news-portal.example/?p=$pid",
                        thumbnailUrl = img,
                        categoryIds = listOf(categoryId),
                        categoryNames = listOf(catName),
                        rawHtmlContent = "",
                        blocks = emptyList(),
                    )
                )
            }
        }

        // 解析 <article id="post-1234" ...>...</article>
        val articleRegex = Regex("<article\\b[^>]*\\bid=[\"']post-(\\d+)[\"'][^>]*>(.*?)</article>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        // This pass scans the whole page, so featured cards carrying post-N ids are counted too,
        // but it only updates the maps and adds no candidates.
        val matches = articleRegex.findAll(resp)
        for (match in matches) {
            val pid = match.groupValues[1].toIntOrNull() ?: continue
            val articleHtml = match.groupValues[2]
            
            // 从 HTML 中提取 点赞数：28 赞
            val likeRegex = Regex("(\\d+)\\s*赞")
            // Takes the first count followed by the like suffix, e.g. "28 赞" gives 28; zero or a
            // number too large for Int becomes 0 and is not stored.
            val likeCount = likeRegex.find(articleHtml)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            if (likeCount > 0) {
                likesMap[pid] = maxOf(likesMap[pid] ?: 0, likeCount)
            }
            
            // 从 HTML 中提取 阅读：1234
            val viewRegex = Regex("阅读[：:]\\s*(\\d+)")
            // Accepts both the full-width and the ASCII colon, e.g. "阅读：1234" gives 1234.
            val viewCount = viewRegex.find(articleHtml)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            if (viewCount > 0) {
                viewsMap[pid] = maxOf(viewsMap[pid] ?: 0, viewCount)
            }
        }

    } catch (e: Throwable) {
        // ignore
    }
    // The list holds featured cards in page order, and it is empty when the page has no showcase
    // or the fetch fails.
    return htmlCandidates
}
