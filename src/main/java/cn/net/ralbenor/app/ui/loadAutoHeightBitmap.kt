package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/** [NetworkAutoHeightImage] 内加载图片的协程：按 1440 最大边长下载并解码。 */
suspend fun loadAutoHeightBitmap(cleanUrl: String, context: Context): ImageBitmap? =
    downloadAndDecodeBitmapWithFallback(cleanUrl, 1440, false, context.cacheDir)
