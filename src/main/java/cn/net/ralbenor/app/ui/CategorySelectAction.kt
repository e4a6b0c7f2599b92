/*
 * Binds a category to a selection callback, giving a no-argument action that selects it.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduCategory

private fun Function1<MinduCategory, Unit>.selectAction(cat: MinduCategory) = object : Function0<Unit> {
    override fun invoke() { this@selectAction.invoke(cat) }
}
