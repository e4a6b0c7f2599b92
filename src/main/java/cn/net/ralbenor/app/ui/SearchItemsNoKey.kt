package cn.net.ralbenor.app.ui

/**
 * Item-to-key function that ignores its argument and always returns null.
 */
object SearchItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
