/*
 * Fetches categories and writes them to the shared state only on a successful, non-empty result.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.runtime.MutableState
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.MinduCategory

internal suspend fun loadCategories(allCategories: MutableState<List<MinduCategory>>) {
    val result = MinduRepository.fetchCategories()
    if (result.isSuccess) {
        val loadedCategories = result.getOrThrow()
        // An empty or failed fetch leaves the earlier categories in place.
        if (loadedCategories.isNotEmpty()) {
            allCategories.value = loadedCategories
        }
    }
}
