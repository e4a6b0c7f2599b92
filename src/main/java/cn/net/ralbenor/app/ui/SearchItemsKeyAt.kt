package cn.net.ralbenor.app.ui

/**
 * Maps a list index to a key by applying key to items[index].
 */
class SearchItemsKeyAt(val key: Function1<Any?, Any>, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
