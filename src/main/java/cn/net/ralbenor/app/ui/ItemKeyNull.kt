/*
 * A shared function object that ignores its argument and always returns null.
 */
package cn.net.ralbenor.app.ui

private object ItemKeyNull : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
