/*
 * Draws one row of a lazy list of search results: a rounded thumbnail, a one-line title, and a
 * two-line excerpt beside it, as the overlay's lazy-list item content. Taps go to a
 * WidgetSearchOpenArticleAction that shares the active-id holder and the reading-article and
 * loading-flag callbacks with the rest of the screen. The row reads the active id to decide whether
 * to show a badge, and the result list to decide whether to draw a divider.
 */
package cn.net.ralbenor.app.widget

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.ui.NetworkImage
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the overlay's state as the shared active-id holder plus callbacks, so every row and click
 * handler reads and writes the same state that the caller owns.
 */
@Composable
internal fun SearchResultItem(
    articles: List<MinduArticle>,
    index: Int,
    article: MinduArticle,
    context: Context,
    scope: CoroutineScope,
    activeWidgetArticleId: MutableIntState,
    onReadFullText: (MinduArticle) -> Unit,
    onLoadingFullArticle: (Boolean) -> Unit,
) {
        // Reading intValue during composition makes this row recompose whenever the active id
        // changes, so the badge moves to the newly matching row.
        val isSelected = article.id == activeWidgetArticleId.intValue
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(article, context, scope) {
                        // Remembered with article, context and scope as keys, so the handler is
                        // rebuilt only when one of those changes. The state holders are not keys;
                        // the same holder objects are passed in, so a kept handler still sees
                        // their current values.
                        WidgetSearchOpenArticleAction(
                            item = article,
                            context = context,
                            scope = scope,
                            activeWidgetArticleId = activeWidgetArticleId,
                            readingArticle = onReadFullText,
                            isLoadingFullArticle = onLoadingFullArticle
                        )
                    }
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed at 84 by 62 dp and clipped, so the image's corners are cut to the 10 dp
            // rounding whatever size the image has.
            Box(
                modifier = Modifier
                    .width(84.dp)
                    .height(62.dp)
                    .clip(RoundedCornerShape(10.dp))
            ) {
                NetworkImage(
                    url = article.thumbnailUrl,
                    contentDescription = article.title,
                    modifier = Modifier.fillMaxSize(),
                    isWidget = true
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1 gives the text column all the width left after the 84 dp thumbnail and the
            // 10 dp spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With fill set to false, the title takes only its natural width, so the badge
                    // sits right after it. It shrinks and ellipsizes only when title and badge
                    // together are wider than the row.
                    Text(
                        text = article.title,
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF111111),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Only the row whose article id equals the active id shows the badge.
                    if (isSelected) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF0698E4).copy(alpha = 0.14f)
                        ) {
                            // softWrap false and maxLines 1 keep the badge on a single line, so it
                            // never grows taller than the title.
                            Text(
                                text = "当前",
                                color = Color(0xFF2C6E24),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(3.dp))
                // At most two lines of 16 sp each, so the excerpt adds no more than 32 sp of
                // height.
                Text(
                    text = MinduRepository.extractWidgetTwoLineContent(article),
                    color = Color(0xFF59544B),
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // The divider is drawn only when index is below the last index of articles. With three
        // results, rows 0 and 1 get a divider and row 2 does not.
        val isNotLast = index < articles.lastIndex
        if (isNotLast) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 12.dp),
                thickness = 0.6.dp,
                color = Color(0xFFE6E0D2)
            )
        }
}
