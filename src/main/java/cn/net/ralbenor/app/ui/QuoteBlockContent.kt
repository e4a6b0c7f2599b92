/*
 * Draws a quote block as a row with a thin blue bar on the left, a 10dp gap, then the quote in
 * italics. Text color, size and line height come from the caller, so the quote follows the
 * surrounding article body.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
fun QuoteBlockContent(
    block: ContentBlock,
    subTextColor: Color,
    bodyFontSize: TextUnit,
    bodyLineHeight: TextUnit,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .width(3.dp)
                .heightIn(min = 36.dp)
                .background(Color(0xFF0698E4)),
        )
        Spacer(Modifier.width(10.dp))
        // The cast means the caller must pass a ContentBlock.QuoteBlock; any other block type
        // throws ClassCastException here.
        Text(
            text = (block as ContentBlock.QuoteBlock).text,
            color = subTextColor,
            fontSize = (bodyFontSize.value * 0.95f).sp,
            fontStyle = FontStyle.Italic,
            lineHeight = bodyLineHeight,
        )
    }
}
