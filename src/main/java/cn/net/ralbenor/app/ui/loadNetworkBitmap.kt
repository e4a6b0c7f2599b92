package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/** [NetworkImage] 内加载图片的协程：下载并解码为位图。 */
suspend fun loadNetworkBitmap(
    cleanUrl: String,
    targetMaxDim: Int,
    preferThumbnail: Boolean,
    context: Context,
): ImageBitmap? =
    downloadAndDecodeBitmapWithFallback(cleanUrl, targetMaxDim, preferThumbnail, context.cacheDir)
