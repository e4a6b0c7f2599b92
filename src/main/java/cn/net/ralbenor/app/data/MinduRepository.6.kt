/*
 * Turns an HTML article body into an ordered list of ContentBlock items, and normalizes the media
 * URLs found in it. parseHtmlToBlocks scans the HTML once with a single alternation regex. It
 * walks the matches in document order and dispatches each one by its opening tag, appending
 * images, video, audio, headings, quotes, paragraphs or a subtitle line to one mutable list. Video
 * src values go through normalizeAssetUrl before they are compared for duplicates. Caption tags
 * rewrite the block appended just before them instead of adding their own, so match order decides
 * where a caption lands.
 */
package cn.net.ralbenor.app.data

import cn.net.ralbenor.app.model.ContentBlock
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

object MinduRepository {
    /**
     * Returns an empty list for blank input. Otherwise the result keeps source order, with any
     * inline media emitted just before the text block that contained it.
     */
    fun parseHtmlToBlocks(html: String): List<ContentBlock> {
        if (html.isBlank()) return emptyList()
        // Every branch below reads this list to check for duplicates or to find the last block, so
        // blocks must be appended in document order.
        val blocks = mutableListOf<ContentBlock>()
        // 1. Explicit metadata elements + 2. Block tags that contain mixed contents
        val blockRegex = Regex(
            "(<video\\b[^>]*>.*?</video>|<audio\\b[^>]*>.*?</audio>|<figcaption\\b[^>]*>.*?</figcaption>|<dd\\b[^>]*class=\"[^\"]*wp-caption-text[^\"]*\"[^>]*>.*?</dd>|<h([1-6])\\b[^>]*>.*?</h\\2>|<blockquote\\b[^>]*>.*?</blockquote>|<pre\\b[^>]*>.*?</pre>|<p\\b[^>]*>.*?</p>|<li\\b[^>]*>.*?</li>|<img\\b[^>]*>)",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        // findAll returns non-overlapping matches, so an img, audio or video nested inside a
        // matched p, li, h or blockquote is never its own match. That is why those branches pull
        // inline media out of their chunk themselves. In the pattern, group 2 holds the heading
        // digit and \2 requires a matching closing level.
        val matches = blockRegex.findAll(html).toList()
        if (matches.isEmpty()) {
            // Fallback for pure fragments that don't contain block tags
            extractImgUrlsFromFragment(html).forEach { blocks.add(ContentBlock.ImageBlock(it, "")) }
            // Fragments with no recognised tags still yield their images first, then audio, then
            // any remaining text as one Paragraph.
            extractAudioUrlsFromFragment(html).forEach { blocks.add(ContentBlock.AudioBlock(it, "")) }
            val text = cleanHtmlBlockText(html)
            if (text.isNotBlank()) blocks.add(ContentBlock.Paragraph(text))
            return blocks
        }

        // Flag to identify if the upcoming paragraph is the first paragraph of the article.
        // If it is centered and short, we treat it as the article subtitle/author and don't indent it.
        var isFirstParagraph = true

        for (match in matches) {
            val chunk = match.value
            val lower = chunk.lowercase(Locale.ROOT)

            // Branch order matters: "<pre" also starts with "<p", so the pre branch must stay
            // above the p/li branch or preformatted text would be indented and parsed as a normal
            // paragraph.
            when {
                lower.startsWith("<video") -> {
                    val src = Regex(
                        "src\\s*=\\s*[\"']([^\"']+)[\"']",
                        RegexOption.IGNORE_CASE
                    ).find(chunk)?.groupValues?.get(1)?.let { normalizeAssetUrl(it) }.orEmpty()
                    // A video URL already present anywhere in the list is skipped, even if it
                    // reappears much later in the article.
                    if (src.isNotBlank() && blocks.none { it is ContentBlock.VideoBlock && it.url == src }) {
                        blocks.add(ContentBlock.VideoBlock(src, ""))
                    }
                }

                lower.startsWith("<audio") -> {
                    extractAudioUrlsFromFragment(chunk).forEach { audioUrl ->
                        if (blocks.none { it is ContentBlock.AudioBlock && it.url == audioUrl }) {
                            blocks.add(ContentBlock.AudioBlock(audioUrl, ""))
                        }
                    }
                }

                lower.startsWith("<img") -> {
                    val imgUrls = extractImgUrlsFromFragment(chunk)
                    // Unlike video and audio, images are not deduplicated, so a repeated img
                    // yields repeated ImageBlocks.
                    imgUrls.forEach { blocks.add(ContentBlock.ImageBlock(it, "")) }
                }

                // The regex only matches dd elements whose class contains wp-caption-text, so
                // other definition-list items never reach this branch.
                lower.startsWith("<figcaption") || lower.startsWith("<dd") -> {
                    val caption = cleanHtmlBlockText(chunk)
                    if (caption.isNotBlank()) {
                        // Associate with the last ImageBlock, VideoBlock or AudioBlock if it has no caption yet
                        val lastIdx = blocks.lastIndex
                        val lastBlock = blocks.lastOrNull()
                        // A caption attaches only when the immediately preceding block is media
                        // with a blank caption. After a paragraph, or a second caption for the
                        // same media, the caption text is dropped.
                        if (lastBlock is ContentBlock.ImageBlock && lastBlock.caption.isBlank()) {
                            blocks[lastIdx] = lastBlock.copy(caption = caption)
                        } else if (lastBlock is ContentBlock.VideoBlock && lastBlock.caption.isBlank()) {
                            blocks[lastIdx] = lastBlock.copy(caption = caption)
                        } else if (lastBlock is ContentBlock.AudioBlock && lastBlock.caption.isBlank()) {
                            blocks[lastIdx] = lastBlock.copy(caption = caption)
                        }
                    }
                }

                lower.startsWith("<h") -> {
                    // Inline images extracted from headings (since cleanHtmlBlockText will eat them)
                    extractImgUrlsFromFragment(chunk).forEach { url ->
                        blocks.add(ContentBlock.ImageBlock(url, ""))
                    }
                    
                    // Index 2 of the chunk is the level digit, e.g. "<h3 class=x>" gives '3' and
                    // level 3; 2 is used if that character is not a digit.
                    val level = chunk.getOrNull(2)?.digitToIntOrNull() ?: 2
                    val text = cleanHtmlBlockText(chunk)
                    if (text.isNotBlank()) blocks.add(ContentBlock.Heading(text, level))
                }

                lower.startsWith("<blockquote") -> {
                    extractImgUrlsFromFragment(chunk).forEach { url ->
                        blocks.add(ContentBlock.ImageBlock(url, ""))
                    }
                    extractAudioUrlsFromFragment(chunk).forEach { url ->
                        if (blocks.none { it is ContentBlock.AudioBlock && it.url == url }) {
                            blocks.add(ContentBlock.AudioBlock(url, ""))
                        }
                    }
                    // Audio markup is removed before text extraction so its fallback or inner text
                    // does not leak into the quote body; the audio URLs were already collected
                    // above.
                    val cleanChunk = chunk.replace(Regex("<audio\\b[^>]*>.*?</audio>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
                    val text = cleanHtmlBlockText(cleanChunk)
                    if (text.isNotBlank()) blocks.add(ContentBlock.QuoteBlock(text))
                }

                lower.startsWith("<pre") -> {
                    // Strip <pre> / </pre> and process contents as a paragraph.
                    // Replace newline with <br> so cleanHtmlBlockText coalesces spaces
                    // without collapsing the line breaks.
                    val inner = chunk
                        .replace(Regex("^<pre\\b[^>]*>", RegexOption.IGNORE_CASE), "")
                        .replace(Regex("</pre\\s*>$", RegexOption.IGNORE_CASE), "")
                        .replace("\r\n", "\n")
                        .replace("\n", "<br>")
                    val text = cleanHtmlBlockText(inner)
                    if (text.isNotBlank()) {
                        blocks.add(ContentBlock.Paragraph(text, false))
                        // A pre block counts as the first paragraph, so a later centered short
                        // line is not treated as subtitle/author.
                        isFirstParagraph = false
                    }
                }

                lower.startsWith("<p") || lower.startsWith("<li") -> {
                    // Inline images
                    extractImgUrlsFromFragment(chunk).forEach { url ->
                        blocks.add(ContentBlock.ImageBlock(url, ""))
                    }
                    // Inline videos use the same src extraction and dedup rule as top-level video
                    // tags.
                    Regex("<video\\b[^>]*>.*?</video>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(chunk).forEach { vMatch ->
                        val src = Regex(
                            "src\\s*=\\s*[\"']([^\"']+)[\"']",
                            RegexOption.IGNORE_CASE
                        ).find(vMatch.value)?.groupValues?.get(1)
                            ?.let { normalizeAssetUrl(it) }.orEmpty()
                        if (src.isNotBlank() && blocks.none { it is ContentBlock.VideoBlock && it.url == src }) {
                            blocks.add(ContentBlock.VideoBlock(src, ""))
                        }
                    }
                    extractAudioUrlsFromFragment(chunk).forEach { audioUrl ->
                        if (blocks.none { it is ContentBlock.AudioBlock && it.url == audioUrl }) {
                            blocks.add(ContentBlock.AudioBlock(audioUrl, ""))
                        }
                    }
                    
                    // Clean up the chunk for text extraction
                    var cleanChunk = chunk
                        .replace(Regex("<video\\b[^>]*>.*?</video>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
                        .replace(Regex("<audio\\b[^>]*>.*?</audio>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
                    // Detect "forced line break" pattern: an empty line at the very beginning
                    // Handles: <br>, &nbsp;, spaces, span/strong/etc wrapping separators
                    val innerHtml = cleanChunk
                        .replace(Regex("^<(?:p|li)\\b[^>]*>", RegexOption.IGNORE_CASE), "")
                        .replace(Regex("</(?:p|li)\\s*>$", RegexOption.IGNORE_CASE), "")
                    // Matches a br that comes before any text, allowing leading whitespace, nbsp
                    // entities and opening inline tags, e.g. "<span> <br/>text" counts but
                    // "a<br>b" does not.
                    val startsWithBr = Regex(
                        "^(?:\\s|&nbsp;|&#160;|<(?:span|strong|b|em|i|u|font)\\b[^>]*>\\s*)*<br\\s*/?>",
                        RegexOption.IGNORE_CASE
                    ).containsMatchIn(innerHtml)
                    // Detect inline/class-based text-align and indent overrides from the tag
                    val isCentered = lower.contains("has-text-align-center") || Regex("text-align\\s*:\\s*center", RegexOption.IGNORE_CASE).containsMatchIn(chunk)
                    val isRightAligned = lower.contains("has-text-align-right") || Regex("text-align\\s*:\\s*right", RegexOption.IGNORE_CASE).containsMatchIn(chunk)
                    // List items never indent. The lookahead makes "text-indent:0" or "0px" count
                    // as zero while "0.5em" or "02em" do not.
                    val hasZeroIndent = lower.startsWith("<li") || Regex("text-indent\\s*:\\s*0(?![0-9.])", RegexOption.IGNORE_CASE).containsMatchIn(chunk)
                    
                    val text = cleanHtmlBlockText(cleanChunk)
                    if (text.isNotBlank()) {
                        // Example: a centered single-line first paragraph of 10 characters becomes
                        // SubtitleAuthor; at 30 characters it becomes a Paragraph, unindented
                        // because it is centered.
                        if (isFirstParagraph && isCentered && !text.contains('\n') && text.length <= 24) {
                            blocks.add(ContentBlock.SubtitleAuthor(text))
                        } else {
                            // 如果段内包含 \n，按没有缩进处理以保留结构
                            val multiLine = text.contains('\n')
                            // Indentation is the default and is turned off by any of the
                            // leading-break, alignment, zero-indent or multi-line conditions.
                            val indent = !startsWithBr && !isCentered && !isRightAligned && !hasZeroIndent && !multiLine
                            blocks.add(ContentBlock.Paragraph(text, indent, isCentered, isRightAligned, startsWithBr))
                        }
                        // Headings, images and blank paragraphs leave the flag set; only the first
                        // non-blank p, li or pre clears it.
                        isFirstParagraph = false
                    }
                }
            }
        }
        return blocks
    }

    /**
     * Produces an absolute HTTPS URL on the site's canonical origin where possible, or an empty
     * string for blank input.
     */
    fun normalizeAssetUrl(raw: String): String {
        if (raw.isBlank()) return ""
        var url = raw.replace("\\/", "/").trim()
        // Handle WordPress escaped ampersands
        url = url.replace("&amp;", "&").replace("&#038;", "&")

        // Extract underlying src from thumb.php
        val thumbSrcMatch = Regex("thumb\\.php\\?[^\"']*?\\bsrc=([^&\"']+)", RegexOption.IGNORE_CASE).find(url)
        // For thumb.php links, the src query value replaces the whole URL, so the thumbnail
        // wrapper is discarded.
        if (thumbSrcMatch != null) {
            val encodedSrc = thumbSrcMatch.groupValues[1]
            // If decoding throws on malformed percent escapes, the still-encoded value is kept.
            // URLDecoder also turns '+' into a space, which the loop below re-encodes as %20.
            url = runCatching {
                URLDecoder.decode(encodedSrc, "UTF-8")
            }.getOrElse { encodedSrc }
        }

        // Unify on HTTPS and consolidate domains
        url = url.replace("http://203.0.113.10:8088", "https://www.portal.example")
            .replace("https://203.0.113.10:8088", "https://www.portal.example")
            .replace("http://www.portal.example", "https://www.portal.example")
            .replace("http://portal.example", "https://www.portal.example")
            .replace("https://portal.example", "https://www.portal.example")

        // Host rewriting runs first so scheme-relative and relative paths are resolved afterwards:
        // "//cdn/x.jpg" gains "https:", while "/a.jpg" and "a.jpg" are both joined to the
        // canonical origin with a single slash.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            if (url.startsWith("//")) {
                url = "https:$url"
            } else if (url.startsWith("/")) {
                url = "https://www.portal.example$url"
            } else {
                url = "https://www.portal.example/$url"
            }
        }

        // Encode non-ASCII characters and spaces
        val sb = StringBuilder()
        // ASCII characters, including existing '%' escapes, are copied unchanged, so
        // already-encoded URLs are not double-encoded.
        for (ch in url) {
            when {
                ch == ' ' -> sb.append("%20")
                // Each non-ASCII character is percent-encoded from its UTF-8 bytes, e.g. 'é'
                // becomes "%C3%A9".
                ch.code > 127 -> sb.append(URLEncoder.encode(ch.toString(), "UTF-8"))
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

}
