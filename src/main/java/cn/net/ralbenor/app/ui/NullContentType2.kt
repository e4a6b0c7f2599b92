/*
 * Ignores its argument and always returns null as the content type.
 */
package cn.net.ralbenor.app.ui

object NullContentType2 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
