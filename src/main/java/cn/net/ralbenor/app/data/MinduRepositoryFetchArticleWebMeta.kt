/*
 * Enriches a MinduArticle with metadata scraped from its web page, on the IO dispatcher. The page
 * is fetched once and narrowed to the post's article element. A chain of regular expressions then
 * fills the editor, the view, comment and like counts, audio blocks and a thumbnail, each step
 * copying the article into result. A media-list request runs only when no usable picture was
 * found, and any exception keeps the enrichments already made.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 抓取文章网页端元数据（编辑、阅读数、评论数等）
 * 从网页上解析元数据补充到 MinduArticle；中途出错时返回已补充的部分结果
 */
internal suspend fun fetchArticleWebMeta(article: MinduArticle): MinduArticle = withContext(Dispatchers.IO) {
    // Each successful step replaces result with a copy, so an exception midway returns everything
    // gathered before it.
    var result = article
    try {
        // A blank link falls back to a query URL built from the post id.
        val url = article.link.takeIf { it.isNotBlank() }
            ?: "https://www.sample-site.example/?p=${article.id}"
        val html = MinduRepository.httpGet(url)

        // 用单篇页面的 article#post-{id} 块，找不到时用整页
        val articleSection = Regex(
            "<article\\b[^>]*id=\"post-${article.id}\"[^>]*>(.*?)</article>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(html)
        // Group 1 is the inner markup up to the first closing article tag; without a match every
        // later search runs over the whole page.
        val scopedHtml = articleSection?.groupValues?.get(1) ?: html

        // 提取编辑（优先 entry-meta，退化到 scopedHtml 全量）
        val metaHtml = Regex(
            "<div\\b[^>]*class=\"[^\"]*entry-meta[^\"]*\"[^>]*>(.*?)</div>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(scopedHtml)?.groupValues?.get(1) ?: scopedHtml
        // Takes the text after the editor label up to the next tag or line break; an empty capture
        // leaves editor unchanged.
        val editorFromHtml = Regex("编辑[：:]\\s*([^<\\r\\n]+)").find(metaHtml)
            ?.groupValues?.get(1)?.trim().orEmpty()
        if (editorFromHtml.isNotBlank()) {
            result = result.copy(editor = editorFromHtml)
        }

        // 提取阅读数（网页端可能显示）
        val viewCountFromAttr = Regex("阅读[：:]\\s*(\\d+)").find(metaHtml)
            ?: Regex(
                "<span[^>]*class=\"[^\"]*entry-views[^\"]*\"[^>]*>.*?(\\d+)\\s*<em>\\s*阅读",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(scopedHtml)
            ?: Regex("(\\d+)\\s*<em>\\s*阅读", RegexOption.IGNORE_CASE).find(scopedHtml)
        // The three patterns are tried in order, labelled text first; a digit run too long for Int
        // gives null and is ignored.
        val viewCount = viewCountFromAttr?.groupValues?.get(1)?.toIntOrNull()
        if (viewCount != null && viewCount >= 0) {
            result = result.copy(viewCount = viewCount)
        }

        // 提取评论数（取与现有值中的较大者）
        val commentCount = Regex("评论[：:]\\s*(\\d+)").find(metaHtml)
            ?.groupValues?.get(1)?.toIntOrNull()
        if (commentCount != null && commentCount >= 0) {
            // Never lowers the count: an existing 12 with a page value of 8 stays 12.
            result = result.copy(commentCount = maxOf(result.commentCount, commentCount))
        }

        // 提取点赞数（仅在大于现有值时覆盖）
        val likeCount = (Regex(
            "<span[^>]*class=\"[^\"]*(?:meta-likes|card-likes|post-likes)[^\"]*\"[^>]*>.*?(\\d+)\\s*赞",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(scopedHtml)
            ?: Regex("👍\\s*(\\d+)\\s*赞").find(scopedHtml))?.groupValues?.get(1)?.toIntOrNull()
        // Strictly greater only, so an equal or smaller page value keeps the current likes.
        if (likeCount != null && likeCount > result.likeCount) {
            result = result.copy(likeCount = likeCount)
        }

        // 文章中还没有音频块时，从网页片段中提取音频并放到最前面
        if (!result.blocks.any { it is ContentBlock.AudioBlock }) {
            val audioList = MinduRepository.extractAudioUrlsFromFragment(scopedHtml)
            if (audioList.isNotEmpty()) {
                // Every audio URL becomes a block titled with the article title, prepended in
                // found order, and hasAudio is set to true.
                val audioBlocks = audioList.map { url -> ContentBlock.AudioBlock(url, result.title) as ContentBlock }
                result = result.copy(
                    blocks = audioBlocks + result.blocks,
                    hasAudio = true
                )
            }
        }

        // 第一优先：单篇页的 figure.single-featured-image
        val featuredFigureHtml = Regex(
            "<figure\\b[^>]*class=\"[^\"]*single-featured-image[^\"]*\"[^>]*>(.*?)</figure>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(scopedHtml)?.groupValues?.get(1).orEmpty()
        val entryContentHtml = Regex(
            "<div\\b[^>]*class=\"[^\"]*entry-content[^\"]*\"[^>]*>(.*?)</div>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(scopedHtml)?.groupValues?.get(1).orEmpty()
        val featuredImage = MinduRepository.extractImgUrlsFromFragment(featuredFigureHtml).firstOrNull()
        if (!featuredImage.isNullOrBlank()) {
            val featuredCleanUrl = MinduRepository.toFeaturedLargeImageUrl(featuredImage)
            result = result.copy(thumbnailUrl = featuredCleanUrl)
            // The cleaned URL is also stored in knownPostThumbnails under the post id, only for
            // positive ids.
            if (article.id > 0) MinduRepository.knownPostThumbnails[article.id] = featuredCleanUrl
        } else {
            // 退化：文章正文里第一张图，正文为空时用 article 块。
            // 只在结果对象的 thumbnailUrl 还不是真正的配图时才允许覆盖。
            val fallbackContent = entryContentHtml.ifBlank {
                // If no article element matched, this is empty, so the fallback never scans the
                // whole page.
                articleSection?.groupValues?.get(1).orEmpty()
            }
            val firstImage = MinduRepository.extractImgUrlsFromFragment(fallbackContent).firstOrNull()
            if (!firstImage.isNullOrBlank()) {
                val webContentUrl = MinduRepository.toFeaturedLargeImageUrl(firstImage)
                // 仅当当前 thumbnailUrl 为空、判定为无效或被判定为占位图时，才用正文图覆盖
                val currentThumb = result.thumbnailUrl
                // A real featured image is kept; only a missing, invalid or placeholder thumbnail
                // is replaced by the body image.
                val needsOverride = currentThumb.isNullOrBlank() ||
                    !MinduRepository.isValidArticleImageUrl(currentThumb) ||
                    MinduRepository.isFallbackOrPlaceholderImageUrl(currentThumb)
                if (needsOverride) {
                    result = result.copy(thumbnailUrl = webContentUrl)
                }
            }
        }

        // 最后兜底：仅在结果仍然没有任何配图（thumbnail 缺失/无效/占位，正文也没有图片块）时才查 WP REST media；
        // 一旦已经有可用的 thumbnailUrl、或正文中已解析出图片块，就直接放行，不再调用媒体接口
        val currentThumbnail = result.thumbnailUrl
        // The media request needs a still-unusable thumbnail, no image blocks, a positive id, and
        // an id other than 2139.
        val needMediaFallback = (currentThumbnail.isNullOrBlank() ||
            !MinduRepository.isValidArticleImageUrl(currentThumbnail) ||
            MinduRepository.isFallbackOrPlaceholderImageUrl(currentThumbnail)) &&
            !result.blocks.any { it is ContentBlock.ImageBlock } &&
            article.id > 0 && article.id != 2139
        if (needMediaFallback) {
            // Failures here, such as a body that is not a JSON array, are absorbed and leave the
            // thumbnail as it was.
            runCatching {
                val mediaUrl =
                    "https://www.sample-site.example/index.php?rest_route=/wp/v2/media&parent=${article.id}&per_page=5&_fields=id,source_url,media_type"
                val mediaJson = MinduRepository.httpGet(mediaUrl)
                val mediaArr = JSONArray(mediaJson)
                // At most five attachments are requested; the first valid image in response order
                // wins and stops the loop.
                for (j in 0 until mediaArr.length()) {
                    val item = mediaArr.getJSONObject(j)
                    val type = item.optString("media_type", "")
                    val raw = MinduRepository.normalizeAssetUrl(item.optString("source_url", ""))
                    // An item counts as an image by its media type or by its extension with an
                    // optional query, e.g. a URL ending in .PNG?w=300.
                    val isImage = type == "image" ||
                        raw.matches(Regex(".*\\.(jpg|jpeg|png|webp|gif)(\\?.*)?$", RegexOption.IGNORE_CASE))
                    val finalImg = raw
                    if (isImage && MinduRepository.isValidArticleImageUrl(finalImg)) {
                        result = result.copy(thumbnailUrl = finalImg)
                        break
                    }
                }
            }
        }
    } catch (_: Exception) {
        // 解析失败时保留已得到的部分结果
    }

    // Clamping runs after the try, so partial results and an incoming negative count both end at
    // zero, e.g. -1 becomes 0.
    if (result.viewCount < 0) {
        result = result.copy(viewCount = 0)
    }
    result
}
