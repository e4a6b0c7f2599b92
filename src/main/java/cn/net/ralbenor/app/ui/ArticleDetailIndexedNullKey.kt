package cn.net.ralbenor.app.ui

/**
 * Produces a null key for every index.
 */
private class ArticleDetailIndexedNullKey(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read (so an out-of-range index fails), but no value is produced
        items[index]
        return null
    }
}
