/*
 * Looks up the item at an index and returns its computed key.
 */
package cn.net.ralbenor.app.ui

private class ArticleDetailItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
