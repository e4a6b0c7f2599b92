/*
 * Adapts a per-item span function to take a grid index, passing the span scope through unchanged.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun Function2<LazyGridItemSpanScope, Any?, GridItemSpan>.categoriesItemSpan(items: List<Any?>) = { it: LazyGridItemSpanScope, index: Int -> this.invoke(it, items[index]) }
