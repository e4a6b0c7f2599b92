/*
 * Turns an item-to-content-type function into a lookup by position over a fixed list; an index
 * outside items throws.
 */
package cn.net.ralbenor.app.widget.sport

/** TargetLocationFreeMapDialog 搜索结果列表 contentType 的 [Function1]：按下标取出列表项再计算 contentType。 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
