package cn.net.ralbenor.app.ui

import kotlin.jvm.functions.Function1

/** Maps a list index to the key of the item at that index. */
class CategoriesTabKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
