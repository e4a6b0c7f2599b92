/*
 * Supplies a key function that ignores its input and always returns null.
 */
package cn.net.ralbenor.app.ui

private object HomeTabNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
