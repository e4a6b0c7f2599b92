/*
 * Draws one search result row: it takes the article at the given index and renders it as an
 * article card with the stored colors and a click callback bound to that article.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.net.ralbenor.app.model.MinduArticle

class SearchItemContent(val items: List<MinduArticle>, val cardBgColor: Color, val titleColor: Color, val subTextColor: Color, val onArticleClick: Function1<MinduArticle, Unit>) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside 0 until items.size throws, so indices must come from this same list.
        val article = items.get(index)
        // The click callback is kept across recompositions until the handler or the article changes.
        val callback = remember(onArticleClick, article) { { onArticleClick(article) } }
        ArticleCardItem(article, cardBgColor, titleColor, subTextColor, callback)
    }

}
