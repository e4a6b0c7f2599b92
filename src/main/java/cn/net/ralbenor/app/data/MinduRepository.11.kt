/*
 * Downloads an update APK over HTTP into the app's cache directory on the IO dispatcher and
 * returns the file wrapped in a Result. It checks the URL and the target path first, then streams
 * the body in 16 KiB chunks. Progress percentages go to the caller on the main dispatcher, and any
 * exception becomes a failed Result instead of being thrown.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import cn.net.ralbenor.app.model.ContentBlock
import cn.net.ralbenor.app.model.MinduArticle
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.util.SolarTermCalculator
import java.io.File
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MinduRepository {
    suspend fun downloadOtaApk(
        context: Context,
        downloadUrl: String,
        versionLabel: String,
        onProgress: (Int) -> Unit
    ): Result<File> {
        return withContext(Dispatchers.IO) {
            val targetFile = java.io.File(context.cacheDir, "mindu_online_update_v$versionLabel.apk")
            try {
                if (!isTrustedOtaDownloadUrl(downloadUrl)) return@withContext Result.failure(java.io.IOException("下载 APK 失败：不支持的下载地址"))
                // The resolved file must sit directly in cacheDir, so a versionLabel containing
                // "../x" is refused.
                if (targetFile.canonicalFile.parentFile != context.cacheDir.canonicalFile) return@withContext Result.failure(java.io.IOException("下载 APK 失败：无效的版本标识"))
                val connection = java.net.URL(downloadUrl).openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 15000; connection.readTimeout = 45000; connection.instanceFollowRedirects = true
                connection.connect()
                // Non-2xx responses disconnect and fail before anything is written.
                if (connection.responseCode !in 200..299) return@withContext Result.failure<File>(java.io.IOException("下载 APK 失败：HTTP ${connection.responseCode}")).also { connection.disconnect() }
                val contentLength = connection.contentLengthLong
                // Starting at -8 lets the first 0% pass the eight-point gap (0 - -8 = 8).
                var totalBytesRead = 0L; var lastEmittedPercent = -8
                connection.inputStream.use { inputStream -> targetFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(16384); var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead); totalBytesRead += bytesRead
                        // With a length of 1000 and 400 bytes read, this gives 40. An unknown
                        // length gives -1, so no percentages are sent until the final 100.
                        val currentPercent = if (contentLength > 0L) ((totalBytesRead * 100L) / contentLength).toInt() else -1
                        if (currentPercent >= 0 && (currentPercent - lastEmittedPercent >= 8 || currentPercent >= 100)) {
                            lastEmittedPercent = currentPercent; withContext(Dispatchers.Main) { onProgress(currentPercent) }
                        }
                    }
                } }
                // This is sent unconditionally, so 100 can reach the caller twice.
                withContext(Dispatchers.Main) { onProgress(100) }
                Result.success(targetFile)
            } catch (e: Exception) { Result.failure(e) }
        }
    }
}
