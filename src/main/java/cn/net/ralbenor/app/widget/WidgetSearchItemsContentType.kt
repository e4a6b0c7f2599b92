/*
 * Gives every index the same null content type, while items[index] still rejects indexes out of
 * range.
 */
package cn.net.ralbenor.app.widget

import cn.net.ralbenor.app.model.ContentBlock

private class WidgetSearchItemsContentType(
    private val items: List<ContentBlock>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
