/*
 * Refreshes the category list and the random image chosen for each category, keeping a busy flag
 * set while the work runs, then shows a confirmation banner.
 */
package cn.net.ralbenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduCategory

internal suspend fun refreshCategories(
    ctx: Context,
    isRefreshingCategories: MutableState<Boolean>,
    allCategories: MutableState<List<MinduCategory>>,
    categoryRandomImages: MutableState<Map<Int, String>>,
    categoriesRefreshBanner: MutableState<String?>,
) {
    isRefreshingCategories.value = true
    MinduRepository.fetchCategories()
        .onSuccess { cats ->
            if (cats.isNotEmpty()) allCategories.value = cats
        }
    // This runs even if the category fetch failed or came back empty, using whatever list is
    // already held.
    val refreshedPicks = MinduRepository.refreshCategoryRandomImages(
        ctx,
        allCategories.value,
        categoryRandomImages.value,
    )
    if (refreshedPicks.isNotEmpty()) {
        // Map addition replaces only the ids returned in refreshedPicks and keeps the existing
        // entries for all other categories.
        categoryRandomImages.value = categoryRandomImages.value + refreshedPicks
    }
    isRefreshingCategories.value = false
    // The banner is set whether or not the fetches succeeded.
    categoriesRefreshBanner.value = "栏目列表与配图已更新"
}
