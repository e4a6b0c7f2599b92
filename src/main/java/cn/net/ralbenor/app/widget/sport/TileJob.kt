package cn.net.ralbenor.app.widget.sport

/**
 * Column and row indices identifying one map tile to fetch.
 */
data class TileJob(
    val tx: Int,
    val ty: Int
)
