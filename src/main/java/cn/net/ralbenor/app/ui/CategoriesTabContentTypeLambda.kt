/*
 * Adapts a function over categories into one over list indexes, looking up the category at each
 * index before applying the content-type function.
 */
package cn.net.ralbenor.app.ui

private class CategoriesTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<cn.net.ralbenor.app.model.MinduCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
