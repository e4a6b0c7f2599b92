/*
 * Holds a key function that maps any item, including null, to null.
 */
package cn.net.ralbenor.app.ui

private val HomeTabItemKey = { _: Any? -> null }
