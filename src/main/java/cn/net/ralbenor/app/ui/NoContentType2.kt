package cn.net.ralbenor.app.ui

// Default content type: every item gets the same (null) type.
object NoContentType2 : (Any?) -> Any? {
    /**
     * The argument is ignored, so any item, null included, works.
     */
    override fun invoke(item: Any?) = null
}
