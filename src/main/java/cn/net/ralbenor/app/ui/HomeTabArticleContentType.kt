/*
 * Turns an article content-type function into an index-based one by applying it to the article at
 * that index.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

private class HomeTabArticleContentType(private val contentType: (Any) -> Any,
                                        private val items : List<MinduArticle>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
