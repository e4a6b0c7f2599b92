/*
 * Draws a quote as a thin fixed-color vertical bar beside italic text in the secondary text color.
 * The block must be a QuoteBlock, or the cast in the Text call throws ClassCastException.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.ralbenor.app.model.ContentBlock

@Composable
private fun ArticleQuoteBlock(
    block: ContentBlock,
    subTextColor: Color,
    bodyFontSize: TextUnit,
    bodyLineHeight: TextUnit
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
        // The bar has no content, so it is 3dp wide and exactly its 36dp minimum tall; nothing
        // here stretches it to match longer quote text.
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 36.dp)
                .background(Color(0xFF0698E4))
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Quote text is 5% smaller than body text, so 16sp becomes 15.2sp, but it keeps the full
        // body line height.
        Text(
            text = (block as ContentBlock.QuoteBlock).text,
            color = subTextColor,
            fontSize = (bodyFontSize.value * 0.95f).sp,
            fontStyle = FontStyle.Italic,
            lineHeight = bodyLineHeight
        )
    }
}
