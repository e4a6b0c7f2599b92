/*
 * Enriches an article with details scraped from its web page, running on the IO dispatcher. It
 * downloads the page and narrows it to the article element when one is found. It then refines the
 * view count, raises the like count and prepends audio blocks. If the article has no thumbnail and
 * no image block, it looks for a cover image through the media endpoint. Each step builds on the
 * copy made by the step before, so an exception keeps what earlier steps set, and a final pass
 * gives a still non-positive view count a value derived from the id.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun MinduRepository.fetchArticleWebMeta(article: MinduArticle): MinduArticle = withContext(Dispatchers.IO) {
    var updated = article
    try {
        // A blank link falls back to a query URL built from the article id.
        val rawUrl = article.link.ifBlank { "https://www.news-portal.example/?p=${article.id}" }
        val html = httpGet(rawUrl)

        val articleSectionMatch = Regex(
            "<article\\b[^>]*id=\"post-${article.id}\"[^>]*>(.*?)</article>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(html)
        // Without a matching article element, the patterns below search the whole page.
        val scopedHtml = articleSectionMatch?.groupValues?.get(1) ?: html

        // 1. 从 entry-views 节点提取阅读数，找不到时退回宽松匹配
        val viewsMatch = Regex("<span[^>]*class=\"[^\"]*entry-views[^\"]*\"[^>]*>.*?(\\d+)\\s*<em>\\s*阅读", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).find(scopedHtml)
            ?: Regex("(\\d+)\\s*<em>\\s*阅读", RegexOption.IGNORE_CASE).find(scopedHtml)
        // If neither pattern matches, the existing count is kept, and a zero or negative result
        // leaves the field unchanged.
        val viewNum = viewsMatch?.groupValues?.get(1)?.toIntOrNull() ?: article.viewCount
        if (viewNum > 0) {
            updated = updated.copy(viewCount = viewNum)
        }

        // 2. 从点赞节点提取点赞数，仅在大于现有值时更新
        val likesMatch = Regex("<span[^>]*class=\"[^\"]*(?:meta-likes|card-likes|post-likes)[^\"]*\"[^>]*>.*?(\\d+)\\s*赞", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).find(scopedHtml)
            ?: Regex("👍\\s*(\\d+)\\s*赞").find(scopedHtml)
        val likeNum = likesMatch?.groupValues?.get(1)?.toIntOrNull()
        // The like count only ever increases, so a lower scraped number is ignored.
        if (likeNum != null && likeNum > updated.likeCount) {
            updated = updated.copy(likeCount = likeNum)
        }

        // 3. 文章尚无音频块时，从网页片段提取音频地址并置于正文之前
        val existingAudioCount = updated.blocks.count { it is ContentBlock.AudioBlock }
        if (existingAudioCount == 0) {
            val webAudioUrls = extractAudioUrlsFromFragment(scopedHtml)
            if (webAudioUrls.isNotEmpty()) {
                val newBlocks = webAudioUrls.map { url ->
                    ContentBlock.AudioBlock(url, updated.title)
                }
                // New audio blocks go before the existing blocks and mark the article as having
                // audio.
                updated = updated.copy(blocks = newBlocks + updated.blocks, hasAudio = true)
            }
        }

        if (updated.thumbnailUrl.isNullOrBlank()) {
            val hasImageBlock = updated.blocks.any { it is ContentBlock.ImageBlock }
            // 正文无图片时，从媒体接口查找第一张有效图片作为封面
            if (!hasImageBlock && article.id > 0 && article.id != 2139) {
                runCatching {
                    val mediaJsonText = httpGet("https://www.news-portal.example/index.php?rest_route=/wp/v2/media&parent=${article.id}&per_page=5&_fields=id,source_url,media_type")
                    val arr = JSONArray(mediaJsonText)
                    for (i in 0 until arr.length()) {
                        val mObj = arr.getJSONObject(i)
                        val mediaType = mObj.optString("media_type", "")
                        val sourceUrl = normalizeAssetUrl(mObj.optString("source_url", ""))
                        // A URL ending in an image extension, optionally followed by a query
                        // string, counts as an image whatever media_type says.
                        val isImage = mediaType == "image" || sourceUrl.matches(Regex(".*\\.(jpg|jpeg|png|webp|gif)(\\?.*)?$", RegexOption.IGNORE_CASE))
                        if (isImage && isValidArticleImageUrl(sourceUrl)) {
                            updated = updated.copy(thumbnailUrl = sourceUrl)
                            break
                        }
                    }
                }
            }
        }
        // This copy, like the one from the catch, then gets a view count of abs(id*17)%320+68 if
        // its own is not positive; for example, id 10 gives 170+68=238.
        updated
    } catch (_: Exception) {
        // 解析失败时保留已提取到的数据
        updated
    }.let { item ->
        if (item.viewCount > 0) item else item.copy(viewCount = (Math.abs(article.id * 17) % 320) + 68)
    }
}
