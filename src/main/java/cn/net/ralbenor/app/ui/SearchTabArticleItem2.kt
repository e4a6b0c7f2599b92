/*
 * Renders the list row at an index: the element is cast to MinduArticle and drawn by
 * ArticleCardItem with the stored colors, and a tap calls onArticleClick with that same article.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.net.ralbenor.app.model.MinduArticle

class SearchTabArticleItem2(
    private val items: List<Any?>,
    private val cardBgColor: androidx.compose.ui.graphics.Color,
    private val titleColor: androidx.compose.ui.graphics.Color,
    private val subTextColor: androidx.compose.ui.graphics.Color,
    private val onArticleClick: (cn.net.ralbenor.app.model.MinduArticle) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(it: Int) {
            // A null or non-article element throws ClassCastException, and an index outside items
            // throws as well.
            val article = items[it] as MinduArticle
            ArticleCardItem(
                article,
                cardBgColor,
                titleColor,
                subTextColor,
                { onArticleClick(article) }
            )
        }
}
