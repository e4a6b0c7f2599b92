/*
 * Produces a row's key by looking up the article at index and applying key to it.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduArticle

class IndexedArticleKey2(
    private val key: (MinduArticle) -> Any,
    private val items: List<MinduArticle>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])  // index → 条目 → 生成唯一键
}
