/*
 * Draws the content block at one index of an article's block list as Compose UI, indexing the same
 * kind of list as the key and content-type lookups. Headings, author subtitles, paragraphs and
 * quotes each get a fixed colour, size and spacing. Images load through NetworkAutoHeightImage,
 * except one that matches the thumbnail of currentReading. Any other block type draws nothing.
 */
package cn.net.ralbenor.app.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.ui.NetworkAutoHeightImage

/** The overlay reader's block item; currentReading is the article open in the reader. */
@Composable
internal fun ArticleBlockItem(items: List<ContentBlock>, index: Int, block: ContentBlock, currentReading: MinduArticle) {
        when (block) {
            is ContentBlock.Heading -> {
                Text(
                    text = block.text,
                    color = Color(0xFF181A1C),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                )
            }
            is ContentBlock.SubtitleAuthor -> {
                // The author line is framed by em dashes and centred across the full width.
                Text(
                    text = "— ${block.text} —",
                    color = Color(0xFF0698E4),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                )
            }
            is ContentBlock.Paragraph -> {
                // Two full-width ideographic spaces make the first-line indent, about two
                // characters wide in Chinese text.
                val paragraphText = if (block.firstLineIndent) "　　${block.text}" else block.text
                Text(
                    text = paragraphText,
                    color = Color(0xFF22262A),
                    fontSize = 15.sp,
                    lineHeight = 25.sp,
                    textAlign = when {
                        // When both flags are set, centring wins over right alignment, and with
                        // neither set the text starts at the leading edge.
                        block.isCentered -> TextAlign.Center
                        block.isRightAligned -> TextAlign.End
                        else -> TextAlign.Start
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                )
            }
            is ContentBlock.QuoteBlock -> {
                // The order of the modifiers matters: the 6 dp vertical padding sits outside the
                // tinted rounded background, and the 10 dp padding sits inside it around the text.
                Text(
                    text = block.text,
                    color = Color(0xFF59544B),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(Color(0xFFEFECE2), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                )
            }
            is ContentBlock.ImageBlock -> {
                // Skip the image already shown as the article thumbnail
                if (MinduRepository.stripImageDimensions(block.url) != MinduRepository.stripImageDimensions(currentReading.thumbnailUrl)) {
                    // Both image URLs go through the same stripImageDimensions call before
                    // comparing. A matching image emits nothing at all, not even its 6 dp spacers.
                    Spacer(modifier = Modifier.height(6.dp))
                    NetworkAutoHeightImage(
                        url = block.url,
                        contentDescription = block.caption,
                        cornerRadius = 8f,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                }
            }
            else -> Unit
        }
}
