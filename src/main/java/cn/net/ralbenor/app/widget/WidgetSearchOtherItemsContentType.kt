/*
 * The untyped counterpart of the block content-type lookup, which returns null for every index
 * still in bounds.
 */
package cn.net.ralbenor.app.widget

private class WidgetSearchOtherItemsContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
