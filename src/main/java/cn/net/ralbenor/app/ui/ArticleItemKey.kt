package cn.net.ralbenor.app.ui

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
class ArticleItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The index must be within the bounds of items, or the lookup throws before key is called.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
