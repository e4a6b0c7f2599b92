/*
 * Downloads an update APK into an "ota" folder in the app cache and returns the finished file as a
 * Result. The URL and every redirect hop pass through normalizeAssetUrl and
 * isTrustedOtaDownloadUrl before any bytes are read. The body is streamed into a ".part" file with
 * a size cap and progress reports. It is then checked for minimum size, ZIP signature and matching
 * package name before being renamed to the final name. Every failure is caught and returned as
 * Result.failure rather than thrown.
 */
package cn.net.ralbenor.app.data

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MinduRepository.downloadOtaApk(
    context: Context,
    versionLabel: String,
    downloadUrl: String,
    onProgress: (Int) -> Unit,
): Result<File> = withContext(Dispatchers.IO) {
    try {
        val cacheDir = context.externalCacheDir ?: context.cacheDir
        val otaDir = File(cacheDir, "ota")
        if (!otaDir.exists()) otaDir.mkdirs()
        // Every disallowed character becomes "_", so "v6.17 beta" gives "v6.17_beta", cut to 24
        // characters; only an empty label falls back to "latest".
        val safeVer = versionLabel.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(24).ifBlank { "latest" }
        val targetFile = File(otaDir, "example_app_$safeVer.apk")
        val tempFile = File(otaDir, "example_app_$safeVer.apk.part")
        // Removes a leftover partial file from an earlier attempt before writing starts.
        if (tempFile.exists()) tempFile.delete()

        var currentUrl = normalizeAssetUrl(downloadUrl)
        if (!isTrustedOtaDownloadUrl(currentUrl)) throw SecurityException("已拦截非官方安全域名的安装包地址")

        var redirectCount = 0
        var conn: HttpURLConnection? = null

        // Redirects are followed by hand so every hop can be checked against the trusted hosts.
        while (redirectCount < 5) {
            val url = URL(currentUrl)
            val c = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("User-Agent", "ExampleAppAndroidApp/6.17")
                setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
            }
            val code = c.responseCode
            if (code in listOf(301, 302, 303, 307, 308)) {
                val location = c.getHeaderField("Location")
                c.disconnect()
                // A redirect without a Location header ends the loop with conn still null, which
                // also leads to the connection error.
                if (location.isNullOrBlank()) break
                val nextUrl = normalizeAssetUrl(location)
                if (!isTrustedOtaDownloadUrl(nextUrl)) throw SecurityException("已拦截异常跨域重定向")
                currentUrl = nextUrl
                redirectCount++
            } else {
                // Any non-redirect response is kept, including error codes, which are rejected
                // just below.
                conn = c
                break
            }
        }

        val activeConn = conn ?: throw RuntimeException("下载连接失败")
        try {
            val responseCode = activeConn.responseCode
            if (responseCode !in 200..299) {
                throw RuntimeException("安装包下载失败 (HTTP ${responseCode})")
            }
            val contentLength = activeConn.contentLengthLong
            // Caps the download at 157,286,400 bytes, checked once against the declared length and
            // again against the bytes actually read.
            val maxBytes = 150L * 1024L * 1024L
            if (contentLength > maxBytes) {
                throw SecurityException("安装包体积超出安全上限")
            }

            var downloaded = 0L
            var lastPct = -1
            val buffer = ByteArray(16384)
            activeConn.inputStream.use { inputStream ->
                FileOutputStream(tempFile).use { fos ->
                    while (true) {
                        val n = inputStream.read(buffer)
                        if (n == -1) break
                        downloaded += n
                        // The running count catches oversize bodies even when the server sends no
                        // length, because contentLengthLong is then -1.
                        if (downloaded > maxBytes) {
                            fos.close()
                            tempFile.delete()
                            throw SecurityException("安装包体积超出安全上限")
                        }
                        fos.write(buffer, 0, n)
                        if (contentLength > 0) {
                            // For example, 16,384 of 1,000,000 bytes gives 1638400 / 1000000 = 1
                            // percent; the callback on the main thread fires only when that whole
                            // number changes.
                            val pct = ((downloaded * 100) / contentLength).toInt().coerceIn(0, 100)
                            if (pct != lastPct) {
                                lastPct = pct
                                withContext(Dispatchers.Main) { onProgress(pct) }
                            }
                        }
                    }
                    fos.flush()
                }
            }
        } finally {
            activeConn.disconnect()
        }

        // Files under 50,000 bytes are rejected as truncated.
        if (tempFile.length() < 50_000) {
            tempFile.delete()
            throw RuntimeException("下载的安装包文件不完整")
        }

        // An APK is a ZIP archive, so it must start with the "PK" signature.
        FileInputStream(tempFile).use { fis ->
            val head = ByteArray(2)
            if (fis.read(head) != 2 || head[0].toInt() != 0x50 || head[1].toInt() != 0x4B) {
                tempFile.delete()
                throw RuntimeException("服务器返回的文件不是有效的 APK 安装包")
            }
        }

        // The archive must parse as a package whose name equals the running app's, otherwise it is
        // deleted.
        val packageInfo = context.packageManager.getPackageArchiveInfo(tempFile.absolutePath, 0)
        if (packageInfo == null || packageInfo.packageName != context.packageName) {
            tempFile.delete()
            throw SecurityException("安装包包名校验未通过，已拒绝安装")
        }

        if (targetFile.exists()) targetFile.delete()
        // If renaming fails, the file is copied and the partial file is removed.
        if (!tempFile.renameTo(targetFile)) {
            tempFile.copyTo(targetFile, overwrite = true)
            tempFile.delete()
        }
        // Sends a final 100, which is the only progress report when the length is unknown.
        withContext(Dispatchers.Main) { onProgress(100) }
        Result.success(targetFile)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
