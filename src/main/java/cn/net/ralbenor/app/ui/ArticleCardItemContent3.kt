/*
 * Builds the row for one lazy-list index. It reads the article at that position from items, then
 * hands it to ArticleCardItem together with the constructor's colours and a click lambda that
 * reports that article. The colours and the list are captured once, so a change to either needs a
 * new instance.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.net.ralbenor.app.model.MinduArticle

class ArticleCardItemContent3(
    private val items: List<MinduArticle>,                            // 列表数据源（用于按 index 取当项）
    private val cardBgColor: Color,                                   // 卡片背景色
    private val titleColor: Color,                                    // 标题文字色
    private val subTextColor: Color,                                  // 次级文字色
    private val onArticleClick: (MinduArticle) -> Unit                // 点击回调
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val article = items[index]                                    // index → 数据项
        // 稳定化点击回调：依赖(onArticleClick, article)未变时复用同一个实例
        val onClick = remember(onArticleClick, article) { { onArticleClick(article) } }
        ArticleCardItem(
            article,
            cardBgColor,
            titleColor,
            subTextColor,
            onClick
        )
    }
}
