/*
 * Adapts a per-item key function to take a grid index instead.
 */
package cn.net.ralbenor.app.ui

private fun Function1<Any?, Any?>.categoriesItemKey(items: List<Any?>) = { index: Int -> this.invoke(items[index]) }
