/*
 * Downloads an update package while publishing progress and a downloading flag to Compose state.
 * On success it stores the file and starts installation; otherwise it shows an error message.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.AppUpdateInfo
import java.io.File

/** [OtaUpdateDialog] 内下载并安装更新包的协程。 */
suspend fun runOtaDownload(
    context: Context,
    updateInfo: AppUpdateInfo,
    errorMessage: MutableState<String?>,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableIntState,
    downloadedApkFile: MutableState<File?>,
) {
    // Clears any earlier error and resets progress, so a retry starts from a blank state.
    errorMessage.value = null
    isDownloading.value = true
    downloadProgress.intValue = 0
    val res = MinduRepository.downloadOtaApk(
        context = context,
        downloadUrl = updateInfo.downloadUrl,
        latestVersionLabel = updateInfo.latestVersion,
        onProgress = { pct -> downloadProgress.intValue = pct },
    )
    // The downloading flag ends before the result is handled, whether the download succeeded or
    // failed.
    isDownloading.value = false
    res
        .onSuccess { file ->
            downloadedApkFile.value = file
            MinduRepository.installOtaApk(context, file)
        }
        .onFailure { e ->
            errorMessage.value = e.message ?: "下载安装包失败，可点击下方浏览器下载"
        }
}
