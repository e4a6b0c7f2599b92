/*
 * Captures one article so that a tap without arguments forwards it to onArticleClick.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

private class HomeTabArticleClick3(
    private val onArticleClick: (MinduArticle) -> Unit,
    private val article: MinduArticle,
) : () -> Unit {
    override fun invoke() = onArticleClick(article)
}
