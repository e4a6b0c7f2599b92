/*
 * Turns an item-based grid span lambda into the index-based form that lazy grids call. It passes
 * the scope through and looks up items[index].
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CategoriesTabSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = this.span(scope, this.items[index])
}
