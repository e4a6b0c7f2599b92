/*
 * Turns a per-item content type function into an index-based one.
 */
package cn.net.ralbenor.app.ui

import kotlin.jvm.internal.Lambda

class ArticleItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
