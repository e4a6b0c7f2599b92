/*
 * Returns null for every argument, whatever its type or value.
 */
package cn.net.ralbenor.app.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
