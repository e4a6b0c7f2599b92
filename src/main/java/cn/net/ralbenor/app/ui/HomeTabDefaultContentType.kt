/*
 * Supplies a content-type function that returns null for every item.
 */
package cn.net.ralbenor.app.ui

private val HomeTabDefaultContentType : (Any) -> Any? = { null }
