/*
 * Reports a finished OTA download by sending 100 to the progress callback.
 */
package cn.net.ralbenor.app.data

/** OTA 安装包下载完成，回调进度 100 */
suspend fun reportOtaComplete(
    onProgress: (Int) -> Unit
) {
    onProgress(100)
}
