/*
 * Fetches map tiles concurrently and stores each bitmap that arrives non-null and unrecycled into
 * a shared observable map under its request key.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun loadTiles(
    reqs: List<TileRequest>,
    appCtx: Context,
    intZoom: Int,
    useCnTiles: Boolean,
    loadedTiles: SnapshotStateMap<String, Bitmap>
) = coroutineScope {
    // One child coroutine per request; coroutineScope plus awaitAll make the function return only
    // after every fetch finishes.
    reqs.map { req ->
        async {
            val bmp = AmapWebApiClient.fetchTileBitmap(appCtx, intZoom, req.tx, req.ty, useCnTiles)
            if (bmp != null && !bmp.isRecycled) {
                loadedTiles[req.key] = bmp
            }
        }
    }.awaitAll()
}
