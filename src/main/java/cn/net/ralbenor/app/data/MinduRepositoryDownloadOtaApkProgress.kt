/*
 * Downloads an APK over HTTP into a target file on the IO dispatcher and reports whole-number
 * percent progress on the main thread. Each candidate URL is tried in turn. The first success
 * returns the target file. If every candidate fails, the last error is thrown, and runCatching
 * turns it into a failed Result.
 */
package cn.net.ralbenor.app.data

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

suspend fun MinduRepository.downloadOtaApk(
        rawUrl: String,
        targetFile: File,
        onProgress: (Int) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
        // Trimming and normalizing a single URL leaves exactly one candidate, so the loop runs
        // once.
        val candidates = listOf(rawUrl.trim()).map { normalizeAssetUrl(it) }.distinct()

        val client = OkHttpClient()
        var lastErr: Exception? = null

        for (candidate in candidates) {
            try {
                val req = okhttp3.Request.Builder()
                    .url(candidate)
                    .get()
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "RalbeNorAndroidApp/6.17")
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IOException("下载失败 HTTP ${resp.code}")
                    }
                    // Progress 0 is reported only after a successful status and before any file is
                    // touched.
                    withContext(Dispatchers.Main) { onProgress(0) }

                    targetFile.parentFile?.mkdirs()
                    val tmpFile = File(targetFile.parentFile, "${targetFile.name}.downloading")
                    if (tmpFile.exists()) tmpFile.delete()
                    if (targetFile.exists()) targetFile.delete()

                    val body = resp.body ?: throw IOException("下载内容为空")
                    // An unknown or zero length becomes null, so progress stays 0 until the final
                    // 100.
                    val totalLen = body.contentLength().takeIf { it > 0L }

                    var downloaded = 0L
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        tmpFile.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n <= 0) break
                                output.write(buffer, 0, n)
                                downloaded += n
                                // Example: 3 MB of a declared 12 MB gives 300 / 12 = 25. coerceIn
                                // caps the value at 100 if more bytes arrive than declared.
                                val percent = if (totalLen != null && totalLen > 0L) {
                                    ((downloaded * 100L) / totalLen).toInt().coerceIn(0, 100)
                                } else 0
                                // The callback fires only when the integer percent changes, not on
                                // every 64 KB read.
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    // 进度回调切回主线程
                                    withContext(Dispatchers.Main) { onProgress(percent) }
                                }
                            }
                        }
                    }

                    // renameTo signals failure by returning false, so the false is turned into an
                    // exception here.
                    if (!tmpFile.renameTo(targetFile)) throw IOException("下载失败")
                }
                withContext(Dispatchers.Main) { onProgress(100) }
                return@runCatching targetFile
            } catch (e: Exception) {
                // Only the target is removed here. A leftover temp file is deleted at the start of
                // the next attempt.
                if (targetFile.exists()) targetFile.delete()
                lastErr = e
            }
        }
        throw lastErr ?: IOException("下载失败")
        }
    }
