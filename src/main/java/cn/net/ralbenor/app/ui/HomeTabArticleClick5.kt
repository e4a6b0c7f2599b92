/*
 * Wraps onArticleClick and a fixed article into a handler that takes no arguments and passes that
 * article on.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

private class HomeTabArticleClick5(
    private val onArticleClick: (MinduArticle) -> Unit,
    private val article: MinduArticle,
) : () -> Unit {
    override fun invoke() = onArticleClick(article)
}
