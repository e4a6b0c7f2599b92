/*
 * Index-based key lookup: returns key(items[index]), and the key function's result type is
 * non-null.
 */
package cn.net.ralbenor.app.ui

private class ItemKeyAt(
    private val key: (LocalSubmissionItem) -> Any,
    private val items: List<LocalSubmissionItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
