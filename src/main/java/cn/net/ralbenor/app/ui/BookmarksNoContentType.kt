/*
 * Maps every item to a null content type, whatever its value.
 */
package cn.net.ralbenor.app.ui

// Default content type for list items: none.
private object BookmarksNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
