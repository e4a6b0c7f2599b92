/*
 * Fetches app update info and stores it in the shared state only when its latest version is newer
 * than "5.04"; failures are ignored.
 */
package cn.net.ralbenor.app.ui

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.AppUpdateInfo

private suspend fun checkPendingOtaUpdate(
    pendingOtaUpdate: androidx.compose.runtime.MutableState<AppUpdateInfo?>,
) {
    MinduRepository.checkAppUpdate().onSuccess { update ->
        if (MinduRepository.isRemoteVersionNewer("5.04", update.latestVersion)) {
            pendingOtaUpdate.value = update
        }
    }
}
