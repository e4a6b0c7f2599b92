/*
 * Draws one article card per lazy list index: it fetches the article at that index and passes it,
 * the three colors and a click lambda to ArticleCardItem.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.net.ralbenor.app.model.MinduArticle

private class HomeTabArticleItem(
    private val items : List<MinduArticle>,
    val cardBgColor: Color,
    val titleColor: Color,
    val subTextColor: Color,
    val onArticleClick: (MinduArticle) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val article = items[index]
        ArticleCardItem(
            article,
            cardBgColor,
            titleColor,
            subTextColor,
            {
                // The lambda captures this index's article, so a tap reports exactly that article.
                onArticleClick(article)
            }
        )
    }
}
