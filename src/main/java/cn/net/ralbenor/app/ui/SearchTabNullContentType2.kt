package cn.net.ralbenor.app.ui

// Default item lambda for a list without a specific value: always yields null.
object SearchTabNullContentType2 : (Any?) -> Nothing? {
    /**
     * Return type Nothing? makes null the only possible result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
