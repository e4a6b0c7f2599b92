/*
 * Turns a key function of (index, block) into the index-only key lookup, taking the block from
 * items.
 */
package cn.net.ralbenor.app.widget

import cn.net.ralbenor.app.model.ContentBlock

private class WidgetSearchItemsKey(
    private val key: (Int, ContentBlock) -> Any,
    private val items: List<ContentBlock>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
