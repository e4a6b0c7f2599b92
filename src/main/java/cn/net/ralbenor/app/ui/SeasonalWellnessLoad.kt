/*
 * Loads seasonal wellness data, then updates the state, caches the data and refreshes every
 * home-screen widget, in that order.
 */
package cn.net.ralbenor.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider

internal suspend fun seasonalWellnessLoad(
    context: Context,
    seasonalWellness: MutableState<SeasonalWellnessData?>
) {
    // A failed fetch does nothing, so the prior state, cache and widgets stay as they were.
    MinduRepository.fetchSeasonalWellness(context).onSuccess { data ->
        seasonalWellness.value = data
        MinduRepository.saveCachedSeasonalWellness(context, data)
        // 立即推送更新桌面小组件
        MinduSeasonWidgetProvider.refreshAllWidgets(context)
    }
}
