/*
 * The same index-to-key adapter as for content blocks, but over a list of untyped, nullable items.
 */
package cn.net.ralbenor.app.widget

private class WidgetSearchOtherItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
