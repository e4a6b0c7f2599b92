/*
 * Checks for an app update and stores its info only when the remote version is newer than the
 * hard-coded local version string.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.AppUpdateInfo

internal suspend fun appUpdateCheck(
    pendingOtaUpdate: MutableState<AppUpdateInfo?>
) {
    MinduRepository.checkAppUpdate().onSuccess { otaInfo ->
        if (MinduRepository.isRemoteVersionNewer("6.17", otaInfo.latestVersion)) {
            pendingOtaUpdate.value = otaInfo
        }
    }
}
