/*
 * Binds one channel to the selection callback so it can serve as a no-argument click handler.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.model.MinduCategory

private class HomeTabChannelClick(
    private val onSelectCategory: (MinduCategory) -> Unit,
    private val channel: MinduCategory,
) : () -> Unit {
    override fun invoke() = onSelectCategory(channel)
}
