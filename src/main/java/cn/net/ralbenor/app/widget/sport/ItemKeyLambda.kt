/*
 * Wraps an item-to-key function so that callers can look items up by position instead; an index
 * outside items throws.
 */
package cn.net.ralbenor.app.widget.sport

/** TargetLocationFreeMapDialog 搜索结果列表 key 的 [Function1]：按下标取出列表项再计算 key。 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
