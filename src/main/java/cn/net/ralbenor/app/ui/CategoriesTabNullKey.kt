package cn.net.ralbenor.app.ui

import kotlin.jvm.functions.Function1

/** Returns null for every category list item. */
object CategoriesTabNullKey : Function1<Any?, Any?> {
    /**
     * The item is ignored; every input, including null, gives null.
     */
    override fun invoke(it: Any?): Any? = null
}
