/*
 * Renders one lazy-grid cell as a card of fixed height for the category at the given index. It
 * passes the caller's colours straight to the card and turns a tap into a call to onSelectCategory
 * with that category.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.ralbenor.app.model.MinduCategory

@Composable
internal fun LazyGridItemScope.CategoriesTabItemContent(
    items: List<MinduCategory>,
    index: Int,
    bentoCardColor: Color,
    bentoBorderColor: Color,
    inkTitleColor: Color,
    inkPhraseColor: Color,
    inkCountColor: Color,
    onSelectCategory: (MinduCategory) -> Unit,
) {
    // The index must lie within items, because an index outside the list throws.
    val category = items[index]
    // The click lambda is keyed on both the callback and the category, so it is rebuilt only when
    // one of them changes and a reused cell does not report an earlier category.
    val onClick = remember(onSelectCategory, category) { { onSelectCategory(category) } }
    ScholarlyBentoCard(
        category = category,
        thumbSize = 84.dp,
        titleTextSize = 15.sp,
        phraseTextSize = 11.sp,
        debugPreviewOnly = false,
        showQuoteBeneathChannel = false,
        cardFillColor = bentoCardColor,
        cardBorderColor = bentoBorderColor,
        titleColor = inkTitleColor,
        phraseColor = inkPhraseColor,
        countColor = inkCountColor,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(154.dp),
    )
}
