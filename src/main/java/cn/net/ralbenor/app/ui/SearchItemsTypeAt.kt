package cn.net.ralbenor.app.ui

/**
 * Maps a list index to a content type by applying contentType to items[index].
 */
class SearchItemsTypeAt(val contentType: Function1<Any?, Any>, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
