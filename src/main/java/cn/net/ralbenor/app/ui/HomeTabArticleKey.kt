/*
 * Turns an article key function into an index-based one by applying it to the article at that
 * index.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

private class HomeTabArticleKey(private val key : (Any) -> Any,
                                private val items : List<MinduArticle>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
