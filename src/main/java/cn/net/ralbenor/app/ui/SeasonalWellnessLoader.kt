/*
 * Fetches seasonal wellness data and, on success, pushes it into the Compose state, saves it to
 * the local cache, then refreshes every season widget.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.SeasonalWellnessData
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider

private suspend fun loadSeasonalWellness(
    context: Context,
    seasonalWellness: MutableState<SeasonalWellnessData?>
) {
    val result = MinduRepository.fetchSeasonalWellness(context)
    // A failed fetch skips all three steps, so state, cache and widgets keep their old values.
    result.onSuccess { data ->
        seasonalWellness.value = data
        MinduRepository.saveCachedSeasonalWellness(context, data)
        MinduSeasonWidgetProvider.refreshAllWidgets(context)
    }
}
