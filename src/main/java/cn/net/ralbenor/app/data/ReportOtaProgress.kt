/*
 * Forwards the given percent to the progress callback unchanged, with no range check.
 */
package cn.net.ralbenor.app.data

/** 回调 OTA 安装包下载进度（百分比） */
suspend fun reportOtaProgress(
    onProgress: (Int) -> Unit,
    percent: Int
) {
    onProgress(percent)
}
