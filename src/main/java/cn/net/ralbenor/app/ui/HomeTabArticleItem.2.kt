/*
 * Renders one lazy-list row as an article card, selecting the article by index and giving the card
 * a click callback bound to that article.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.net.ralbenor.app.model.MinduArticle

@Composable
internal fun LazyItemScope.HomeTabArticleItem(
    items: List<MinduArticle>,
    index: Int,
    cardBgColor: Color,
    titleColor: Color,
    subTextColor: Color,
    onArticleClick: (MinduArticle) -> Unit
) {
    val article = items[index]
    // The click lambda is remembered per callback and article, so recomposition reuses it until
    // either changes.
    ArticleCardItem(
        article = article,
        cardBgColor = cardBgColor,
        titleColor = titleColor,
        subTextColor = subTextColor,
        onClick = remember(onArticleClick, article) { { onArticleClick(article) } }
    )
}
