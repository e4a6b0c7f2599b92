/*
 * Drives the splash screen from a coroutine, hiding it after 3 s on ordinary days, or on
 * solar-term days moving to step 1 at 2.5 s and hiding at 4.8 s.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun splashTimer(
    isSolarTermDay: Boolean,
    showSplash: MutableState<Boolean>,
    splashStep: MutableIntState,
) {
    if (isSolarTermDay) {
        delay(2_500L)
    } else {
        delay(3_000L)
        showSplash.value = false
        return
    }
    // The step advances only if the splash is still shown and still at step 0.
    if (showSplash.value && splashStep.intValue == 0) {
        splashStep.intValue = 1
    }
    delay(2_300L)
    showSplash.value = false
}
