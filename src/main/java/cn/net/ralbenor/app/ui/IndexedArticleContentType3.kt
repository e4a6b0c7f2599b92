/*
 * Maps a list index to a content type by passing the article at that index to contentType; the
 * result may be null.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

class IndexedArticleContentType3(
    private val contentType: (MinduArticle) -> Any?,
    private val items: List<MinduArticle>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])  // index → 条目 → 返回内容类型
    }
}
