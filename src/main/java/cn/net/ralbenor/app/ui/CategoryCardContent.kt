/*
 * Lays out one category card inside the caller's column. An outer full-width column stacks an
 * optional banner strip above a padded text block. When shown, the banner fills the strip with a
 * network image and overlays an accent-colored tab in its top-left corner that holds
 * CategoryBannerContent. The caller supplies every color, so the card's theme is chosen upstream.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cn.net.ralbenor.app.model.MinduCategory

/** Card body of one category: optional banner, then name, article count and description. */
@Composable
internal fun ColumnScope.CategoryCardContent(
    category: MinduCategory,
    accent: Color,
    subTextColor: Color,
    titleColor: Color,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The banner appears only when the URL has non-whitespace characters. A blank URL skips
        // the whole 84dp Box, so the text block starts at the top of the card.
        if (category.bannerImageUrl.isNotBlank()) {
            Box(
                modifier = Modifier.fillMaxWidth().height(84.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Box draws its children in order, so the image goes first and the Surface drawn
                // after it sits on top.
                NetworkImage(category.bannerImageUrl, category.name, Modifier.fillMaxSize())
                // Only the bottom-end corner is rounded, which keeps the tab flush with the
                // banner's top and start edges.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart),
                    shape = RoundedCornerShape(bottomEnd = 8.dp),
                    color = accent
                ) { CategoryBannerContent(category) }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the count to the far end, and the name is cut to one line with
            // an ellipsis.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    category.name,
                    color = titleColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A count of 12 shows "12 篇". A count of 0 or less shows no label.
                if (category.count > 0) Text(
                    "${category.count} 篇",
                    color = subTextColor,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(4.dp))
            // The description is capped at two lines and ends with an ellipsis when it overflows.
            Text(
                category.description,
                color = subTextColor,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 17.sp
            )
        }
    }
}
