/*
 * Clears the shared splash flag after a three-second suspension; cancellation skips the clear.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideSplashAfterDelay(showSplash: MutableState<Boolean>) {
    // 展示 3 秒启动页，随后进入真实页面。
    delay(3000)
    showSplash.value = false
}
