/*
 * Supplies a key function that returns null for any item.
 */
package cn.net.ralbenor.app.ui

private val HomeTabDefaultKey: (Any?) -> Any? = { null }
