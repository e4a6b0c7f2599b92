/*
 * Carries a release's latest version, download URLs and update time.
 */
package cn.net.ralbenor.app.model

data class AppUpdateInfo(
    val appName: String = "示例资讯",
    val latestVersion: String,
    val downloadUrl: String,
    val apkUrl: String = "",
    val updatedAt: String = ""
)
