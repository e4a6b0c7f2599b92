/*
 * Holds a tile's x and y indices plus its bitmap key.
 */
package cn.net.ralbenor.app.widget.sport

data class TileRequest(val tx: Int, val ty: Int, val key: String)
