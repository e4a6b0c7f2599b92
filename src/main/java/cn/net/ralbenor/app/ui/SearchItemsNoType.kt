package cn.net.ralbenor.app.ui

/**
 * Content-type function that ignores its argument and always returns null.
 */
object SearchItemsNoType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
