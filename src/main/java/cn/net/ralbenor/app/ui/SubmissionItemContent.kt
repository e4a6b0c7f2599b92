/*
 * Draws one submission from a list as a card. A header row puts the category badge on the left and
 * the date and status on the right. Below it come the bold title, a preview cut to two lines, and
 * a dimmed byline. The caller passes the surface and text colors, so the same layout follows any
 * theme, and only the badge tint is fixed here. It is an extension on LazyItemScope, so it is
 * called from inside a lazy list's item content.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SubmissionItemContent(
    items: List<LocalSubmissionItem>,
    index: Int,
    surfaceColor: Color,
    textColor: Color,
    subTextColor: Color,
) {
    // The index must lie in 0 until items.size, or the list lookup throws before anything is
    // drawn.
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge background is a fixed color at 12% alpha, so it does not follow
                // surfaceColor, and SubmissionCategoryContent draws the label inside it.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF0698E4).copy(alpha = 0.12f)
                ) {
                    SubmissionCategoryContent(item)
                }
                // SpaceBetween pushes this text to the right edge, opposite the badge, and it
                // shows as "date · status".
                Text(
                    text = "${item.date} · ${item.status}",
                    color = subTextColor,
                    fontSize = 11.sp
                )
            }

            Spacer(Modifier.height(6.dp))
            Text(
                text = item.title,
                color = textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(4.dp))
            // Long previews stop after two lines with an ellipsis, while the title above has no
            // line limit.
            Text(
                text = item.contentPreview,
                color = subTextColor,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            Spacer(Modifier.height(6.dp))
            // The image suffix is added only when imageCount is positive, so a count of 3 appends
            // " · 附 3 张图片" and a count of 0 adds nothing. The text is drawn at 80% alpha.
            Text(
                text = "署名：${item.authorName} (${item.email})" + if (item.imageCount > 0) " · 附 ${item.imageCount} 张图片" else "",
                color = subTextColor.copy(alpha = 0.8f),
                fontSize = 11.sp
            )
        }
    }
}
