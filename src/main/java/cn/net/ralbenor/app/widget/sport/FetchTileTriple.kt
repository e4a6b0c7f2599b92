/*
 * Fetches one tile bitmap and returns it together with its column and row, so each bitmap stays
 * tied to its tile; the bitmap may be null.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Bitmap

suspend fun fetchTileTriple(
    item: TileJob,
    context: Context,
    zoom: Int,
    useChineseGcjTiles: Boolean
): Triple<Int, Int, Bitmap?> {
    val bmp = AmapWebApiClient.fetchTileBitmap(
        context,
        zoom,
        item.tx,
        item.ty,
        useChineseGcjTiles
    )
    return Triple(item.tx, item.ty, bmp)
}
