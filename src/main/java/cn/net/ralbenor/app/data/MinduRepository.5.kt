/*
 * Cleans up and fills in article image URLs for a WordPress-style news site. Listing articles pass
 * through resolveMissingArticleThumbnails, which keeps a usable thumbnail, reuses one cached per
 * post id, or downloads the post page and takes the first image it finds. isValidArticleImageUrl
 * rejects logos, avatars and ad images and requires an http(s) scheme, while
 * isFallbackOrPlaceholderImageUrl also flags category banners. The size helpers rewrite the
 * -WIDTHxHEIGHT suffix of uploads so callers can try several sizes in order, and the fragment
 * parsers pull image and audio links out of raw HTML.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.MinduPresetCategories
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object MinduRepository {
    private const val BASE_URL = "https://www.news-site.example"
    /**
     * Post id to last known good thumbnail, kept for the life of this object. It is a concurrent
     * map so that parallel calls can read and write it.
     */
    private val knownPostThumbnails = ConcurrentHashMap<Int, String>()
    /** 分类封面图 URL：只要某篇文章命中这些 URL，说明它拿到的是分类图，应丢弃不当主图。*/
    private val categoryBannerUrls: Set<String> by lazy {
        // Built on first use, from normalized banner URLs, so that the membership test in
        // isFallbackOrPlaceholderImageUrl compares URLs in the same form.
        MinduPresetCategories.allPoolCategories
            .mapNotNull { it.bannerImageUrl.takeIf { url -> url.isNotBlank() }?.let(::normalizeAssetUrl) }
            .toSet()
    }

    /** 为缺图或只有占位图的文章补齐缩略图：先查缓存，再抓取文章页面取第一张有效图片。*/
    private fun resolveMissingArticleThumbnails(articles: List<MinduArticle>): List<MinduArticle> {
        return articles.map { item ->
            var article = item
            // A thumbnail that is valid and not a placeholder is kept unchanged and remembered, so
            // a later list that lacks it can reuse it without a network request.
            if (article.thumbnailUrl.isNotBlank() &&
                isValidArticleImageUrl(article.thumbnailUrl) &&
                !isFallbackOrPlaceholderImageUrl(article.thumbnailUrl)
            ) {
                knownPostThumbnails[article.id] = article.thumbnailUrl
            } else {
                // The cache only ever holds URLs that passed isValidArticleImageUrl, but the check
                // is repeated in case the rules tighten.
                val cached = knownPostThumbnails[article.id].orEmpty()
                if (cached.isNotBlank() && isValidArticleImageUrl(cached)) {
                    article = article.copy(thumbnailUrl = cached)
                } else if (article.id > 0 && article.id != 2139) {
                    val fetched = runCatching {
                        val html = httpGet("$BASE_URL/?p=${article.id}")
                        // The search is narrowed to the article element whose id matches this
                        // post, so images from sidebars or related posts are not picked up. If no
                        // such element is found, the whole page is searched.
                        val body = Regex(
                            "<article\\b[^>]*id=\"post-${article.id}\"[^>]*>(.*?)</article>",
                            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                        ).find(html)?.groupValues?.get(1) ?: html
                        val featured = Regex(
                            "<figure\\b[^>]*class=\"[^\"]*single-featured-image[^\"]*\"[^>]*>(.*?)</figure>",
                            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                        ).find(body)?.groupValues?.get(1).orEmpty()
                        val content = Regex(
                            "<div\\b[^>]*class=\"[^\"]*entry-content[^\"]*\"[^>]*>(.*?)</div>",
                            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                        ).find(body)?.groupValues?.get(1).orEmpty()
                        // The featured figure is preferred, and the entry content is used only
                        // when no featured figure was found.
                        val fragment = featured.ifBlank { content }
                        extractImgUrlsFromFragment(fragment).firstOrNull().orEmpty()
                    }.getOrDefault("")
                    article = if (fetched.isNotBlank() && isValidArticleImageUrl(fetched)) {
                        knownPostThumbnails[article.id] = fetched
                        article.copy(thumbnailUrl = fetched)
                    } else {
                        // A failed lookup clears the old placeholder, so callers see a blank
                        // thumbnail. Nothing is cached in this case, so the next call tries the
                        // fetch again.
                        article.copy(thumbnailUrl = "")
                    }
                }
            }
            article
        }
    }

    fun isFallbackOrPlaceholderImageUrl(url: String): Boolean {
        // Blank counts as a placeholder, while isValidArticleImageUrl treats blank as invalid, so
        // both checks agree that blank is unusable.
        if (url.isBlank()) return true
        val normalized = normalizeAssetUrl(url)
        val lower = normalized.lowercase(Locale.ROOT)
        if (lower.endsWith("mindu-default-cover.png") ||
            lower.contains("weblogo") ||
            lower.contains("solar-persimmon")
        ) {
            return true
        }
        // 命中分类封面图 → 不是这篇文章自己的主图
        return normalized in categoryBannerUrls
    }

    fun isValidArticleImageUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val lower = url.lowercase(Locale.ROOT)
        if (
            lower.endsWith("/logo.png") ||
            lower.endsWith("/logo.jpg") ||
            lower.endsWith("/newlogo.png") ||
            lower.endsWith("/newlogo1.png") ||
            lower.contains("weblogo") ||
            lower.contains("solar-persimmon") ||
            lower.contains("mindu-default-cover") ||
            lower.contains("ifenglogo") ||
            lower.contains("screenshot-2021-03-26") ||
            lower.contains("gravatar.com") ||
            lower.contains("/wp-content/uploads/ad/")
        ) {
            return false
        }
        // Relative or scheme-less URLs fail here, so callers must pass absolute URLs.
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    fun stripImageDimensions(url: String): String {
        // Removes a size suffix only when it sits right before the extension and an optional
        // query. For example, a-300x200.jpg?v=1 becomes a.jpg?v=1, while a-300x200-b.jpg is left
        // unchanged.
        return url.replace(Regex("-\\d+x\\d+(?=\\.[a-zA-Z]+(\\?.*)?$)"), "")
    }

    /** WordPress 上传图是否带裁切缩略图后缀，例如 -300x200.jpg。*/
    fun isCroppedThumbUrl(url: String): Boolean {
        if (url.isBlank()) return false
        // Only these four crop sizes count, so a suffix such as -1024x768 is treated as a full
        // image.
        return Regex("-(?:300x200|380x220|608x350|150x150)(?=\\.[a-zA-Z0-9]+(\\?.*)?$)", RegexOption.IGNORE_CASE)
            .containsMatchIn(url)
    }

    /** 取大图：裁切缩略图去掉尺寸后缀，其余原样返回。*/
    fun toFeaturedLargeImageUrl(url: String): String {
        val normalized = normalizeAssetUrl(url)
        if (normalized.isBlank()) return ""
        // Normalizing happens first so that blank and cropped checks see the same URL that is
        // returned.
        return if (isCroppedThumbUrl(normalized)) stripImageDimensions(normalized) else normalized
    }

    fun toWpSizedImageUrl(url: String, sizeSuffix: String = "-300x200"): String {
        // URLs outside WordPress uploads are returned unchanged, which makes every sized variant
        // of such a URL equal to the input.
        if (url.isBlank() || !url.contains("/wp-content/uploads/", ignoreCase = true)) return url
        val stripped = stripImageDimensions(url)
        // Any old suffix is removed first, so sizes never stack. For example,
        // uploads/a-150x150.jpg with -380x220 becomes uploads/a-380x220.jpg. When there is no
        // query, the empty second group adds nothing.
        return stripped.replaceFirst(Regex("(\\.[a-zA-Z0-9]+)(\\?.*)?$"), "$sizeSuffix$1$2")
    }

    fun buildCandidateImageUrls(primaryUrl: String, preferThumbnail: Boolean): List<String> {
        val normalized = normalizeAssetUrl(primaryUrl)
        if (!isValidArticleImageUrl(normalized)) return emptyList()
        val stripped = stripImageDimensions(normalized)
        val thumb300 = toWpSizedImageUrl(stripped, "-300x200")
        val thumb380 = toWpSizedImageUrl(stripped, "-380x220")
        val thumb608 = toWpSizedImageUrl(stripped, "-608x350")
        // For thumbnails, small sizes are tried first. For a cropped URL, the full image comes
        // first: uploads/a-300x200.jpg gives a.jpg, a-300x200.jpg, a-608x350.jpg, a-380x220.jpg,
        // and the repeated a-300x200.jpg is then dropped.
        val orderedCandidates = when {
            preferThumbnail -> listOf(thumb300, thumb380, normalized, stripped)
            isCroppedThumbUrl(normalized) -> listOf(
                stripped,
                normalized,
                thumb608,
                thumb380,
                thumb300
            )
            else -> listOf(
                normalized,
                stripped,
                thumb608,
                thumb380,
                thumb300
            )
        }
        // distinct keeps the first position of each URL, so non-upload URLs collapse to a single
        // candidate.
        return orderedCandidates.filter { it.isNotBlank() }.distinct()
    }

    private fun extractImgUrlsFromFragment(fragment: String): List<String> {
        val value = mutableListOf<String>()
        val imgRegex = Regex(
            "<img\\b[^>]*>",
            RegexOption.IGNORE_CASE
        )
        // Lazy-load attributes are checked before src because src often holds only a tiny
        // placeholder.
        val attrNames = listOf("data-original", "data-src", "data-lazy-src", "src")
        imgRegex.findAll(fragment).forEach { match ->
            val tag = match.value
            val tagLower = tag.lowercase(Locale.ROOT)
            // Emoji and smiley images are skipped so they never become a post's thumbnail.
            if (tagLower.contains("wp-smiley") || tagLower.contains("class=\"emoji\"") || tagLower.contains("class='emoji'")) {
                return@forEach
            }
            var imgUrl = ""
            for (attr in attrNames) {
                val attrRegex = Regex("\\b$attr\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                val found = attrRegex.find(tag)?.groupValues?.get(1)?.trim().orEmpty()
                // Inline data:image values are placeholders, so the search moves on to the next
                // attribute.
                if (found.isNotBlank() && !found.startsWith("data:image")) {
                    imgUrl = found
                    break
                }
            }
            if (imgUrl.isBlank()) {
                val srcsetRegex = Regex("\\bsrcset\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                val srcset = srcsetRegex.find(tag)?.groupValues?.get(1)?.trim().orEmpty()
                if (srcset.isNotBlank()) {
                    // Takes the URL of the first srcset entry. For example, a.jpg 300w, b.jpg 600w
                    // gives a.jpg.
                    imgUrl = srcset.split(",").firstOrNull()?.trim()?.split("\\s+".toRegex())?.firstOrNull().orEmpty()
                }
            }
            val normalized = normalizeAssetUrl(imgUrl)
            // The list keeps document order without duplicates, so the first item is the first
            // usable image on the page.
            if (isValidArticleImageUrl(normalized) && !value.contains(normalized)) {
                value.add(normalized)
            }
        }
        return value
    }

    private fun extractAudioUrlsFromFragment(fragment: String): List<String> {
        val value = mutableListOf<String>()
        val audioRegex = Regex(
            "<audio\\b[^>]*>.*?</audio>|<audio\\b[^>]*>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        audioRegex.findAll(fragment).forEach { audioMatch ->
            val audioTag = audioMatch.value
            // The regex can match a whole audio element, so src may come from a nested source tag.
            // href is tried only when there is no src at all.
            val srcMatch = Regex("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(audioTag)
                ?: Regex("\\bhref\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(audioTag)
            val raw = srcMatch?.groupValues?.get(1)?.trim().orEmpty()
            // Strips a trailing _=digits cache parameter, so x.mp3?_=2 becomes x.mp3 and matches
            // the same file from a plain link.
            val normalized = normalizeAssetUrl(raw).replace(Regex("[?&]_=\\d+$"), "")
            if (normalized.isNotBlank() && !value.contains(normalized)) {
                value.add(normalized)
            }
        }
        // Plain links to common audio file types are added after the audio tags, and duplicates of
        // URLs already found are skipped.
        val audioDirectRegex = Regex(
            "<a\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']+\\.(?:mp3|m4a|wav|ogg|aac)(?:\\?[^\"']*)?)[\"'][^>]*>",
            RegexOption.IGNORE_CASE
        )
        audioDirectRegex.findAll(fragment).forEach { linkMatch ->
            val raw = linkMatch.groupValues.getOrNull(1)?.trim().orEmpty()
            val normalized = normalizeAssetUrl(raw).replace(Regex("[?&]_=\\d+$"), "")
            if (normalized.isNotBlank() && !value.contains(normalized)) {
                value.add(normalized)
            }
        }
        return value
    }
}
