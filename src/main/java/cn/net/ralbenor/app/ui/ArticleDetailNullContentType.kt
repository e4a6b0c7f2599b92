/*
 * Content type function that ignores its argument and always returns null.
 */
package cn.net.ralbenor.app.ui

internal object ArticleDetailNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
