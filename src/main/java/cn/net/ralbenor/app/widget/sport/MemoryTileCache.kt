package cn.net.ralbenor.app.widget.sport

import android.graphics.Bitmap
import android.util.LruCache

/** 进程内底图瓦片缓存（最多 96 项） */
val memoryTileCache = object : LruCache<String, Bitmap>(96) {}
