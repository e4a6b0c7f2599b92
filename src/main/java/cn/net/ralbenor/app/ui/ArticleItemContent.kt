/*
 * Shows one row of a lazy article list by looking up the article at index and handing it, the
 * three colours and a click callback bound to that article to ArticleCardItem.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.net.ralbenor.app.model.MinduArticle

@Composable
fun LazyItemScope.ArticleItemContent(
    index: Int,
    items: List<MinduArticle>,
    cardBgColor: Color,
    titleColor: Color,
    subTextColor: Color,
    onArticleClick: (MinduArticle) -> Unit
) {
    // An index outside the bounds of items throws.
    val article = items[index]
    // The bound click lambda is remembered per callback and article, so recompositions reuse it
    // until either changes.
    ArticleCardItem(
        article,
        cardBgColor,
        titleColor,
        subTextColor,
        remember(onArticleClick, article) { { onArticleClick(article) } },
    )
}
