/*
 * Draws one article block, chosen as blocks[i], inside an 18dp horizontal inset, with a layout
 * that depends on its ContentBlock subtype. Paragraph, heading and subtitle blocks become Text
 * styled from the reading colours and font metrics passed in. Quote blocks sit on a rounded card.
 * Audio and video blocks hand off to their own content composables. Image blocks show a network
 * image with an optional caption. Because the caller passes every colour and size, all blocks
 * share one reading theme.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.ContentBlock

import kotlin.text.trimStart

@Composable
internal fun ArticleBlockItem(
    blocks: List<ContentBlock>,
    i: Int,
    readingText: Color,
    readingFont: TextUnit,
    readingLine: TextUnit,
    readingCard: Color,
    readingMuted: Color,
    displayArticle: MinduArticle,
) {
    // blocks[i] throws IndexOutOfBoundsException when i is outside 0 until blocks.size, so callers
    // must pass a valid index.
    val block = blocks[i]
    Box(modifier = Modifier.padding(horizontal = 18.dp), contentAlignment = Alignment.TopStart) {
        // Headings scale from readingFont and ignore readingLine: at 17sp the text becomes 17 ×
        // 1.18 ≈ 20.06sp with a line height of 17 × 1.55 ≈ 26.35sp.
        when (block) {
            is ContentBlock.Paragraph -> {
                // Centering wins when both isCentered and isRightAligned are set, and a block with
                // neither flag starts at the leading edge.
                val textAlign = when {
                    block.isCentered -> TextAlign.Center
                    block.isRightAligned -> TextAlign.End
                    else -> TextAlign.Start
                }
                val displayText = if (block.firstLineIndent) {
                    "\u3000\u3000" + block.text.trimStart('\u3000', ' ')
                } else {
                    block.text
                }
                // The top gap is 16dp when the paragraph follows a leading break and 2dp
                // otherwise, and the bottom gap is always 14dp.
                Text(
                    text = displayText,
                    color = readingText,
                    fontSize = readingFont,
                    lineHeight = readingLine,
                    textAlign = textAlign,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = if (block.hasLeadingBr) 16.dp else 2.dp,
                            bottom = 14.dp
                        ),
                )
            }

            is ContentBlock.Heading -> Text(
                text = block.text,
                color = readingText,
                fontSize = (readingFont.value * 1.18f).sp,
                lineHeight = (readingFont.value * 1.55f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
            )

            is ContentBlock.SubtitleAuthor -> Text(
                text = block.text,
                color = readingText,
                fontSize = readingFont,
                lineHeight = readingLine,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 16.dp),
            )

            is ContentBlock.QuoteBlock -> Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                shape = RoundedCornerShape(10.dp),
                color = readingCard,
            ) {
                // The Surface supplies the card colour and 10dp corners, while the quote text
                // reuses the body font size and line height in the muted colour.
                QuoteBlockContent(
                    block = block,
                    subTextColor = readingMuted,
                    bodyFontSize = readingFont,
                    bodyLineHeight = readingLine,
                )
            }

            is ContentBlock.AudioBlock -> DisableSelection {
                // Wrapping in DisableSelection keeps the player's labels and controls out of text
                // selection, even when the article text around it is selectable.
                AudioBlockContent(
                    block = block,
                    cardColor = readingCard,
                    onSurfaceColor = readingText,
                    mutedColor = readingMuted,
                    displayArticle = displayArticle,
                )
            }

            is ContentBlock.VideoBlock -> DisableSelection {
                VideoBlockContent(
                    block = block,
                    onSurfaceColor = readingText,
                    displayArticle = displayArticle,
                )
            }

            is ContentBlock.ImageBlock -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When the caption is blank, the article title becomes the accessibility
                // description. Note that cornerRadius takes a plain Float here, not a Dp.
                NetworkAutoHeightImage(
                    url = block.url,
                    contentDescription = block.caption.ifBlank { displayArticle.title },
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = 6f,
                )
                // The spacer and caption appear only when the caption contains non-whitespace
                // text, so a blank caption leaves the image standing alone.
                if (block.caption.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = block.caption,
                        color = readingMuted,
                        fontSize = 12.5.sp,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
