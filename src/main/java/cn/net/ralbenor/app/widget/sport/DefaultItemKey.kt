/*
 * Key function that ignores its item and always returns null.
 */
package cn.net.ralbenor.app.widget.sport

private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
