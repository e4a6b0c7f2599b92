/*
 * Models page content as a closed set of blocks: headings, subtitle or author lines, paragraphs
 * with layout flags, quotes, and image, video or audio items with a URL and caption. Being sealed,
 * a when over it needs no else branch.
 */
package cn.net.ralbenor.app.model

sealed class ContentBlock {
    data class Heading(val text: String, val level: Int = 2) : ContentBlock()
    data class SubtitleAuthor(val text: String) : ContentBlock()
    data class Paragraph(
        val text: String,
        val firstLineIndent: Boolean = true,
        val isCentered: Boolean = false,
        val isRightAligned: Boolean = false,
        val hasLeadingBr: Boolean = false
    ) : ContentBlock()
    data class QuoteBlock(val text: String) : ContentBlock()
    data class ImageBlock(val url: String, val caption: String = "") : ContentBlock()
    data class VideoBlock(val url: String, val caption: String = "") : ContentBlock()
    data class AudioBlock(val url: String, val caption: String = "") : ContentBlock()
}
