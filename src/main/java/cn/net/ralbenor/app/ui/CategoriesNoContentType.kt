/*
 * Returns null for any grid item, whatever its value.
 */
package cn.net.ralbenor.app.ui

// Default content type for grid items: none.
private object CategoriesNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
