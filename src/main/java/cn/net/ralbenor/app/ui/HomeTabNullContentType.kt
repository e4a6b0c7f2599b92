package cn.net.ralbenor.app.ui

import kotlin.jvm.internal.Lambda

/** Content type function that gives every item the same (null) content type. */
object HomeTabNullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items in one content type, so any item's composition
     * can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
