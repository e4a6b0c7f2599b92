/*
 * Renders one category from a list as a full-width, flat card with rounded corners. Clicking it
 * reports that category to onSelectCategory. The card body is drawn by CategoryCardContent with
 * the category's badge color and the given text colors.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.net.ralbenor.app.model.MinduCategory

@Composable
internal inline fun CategoriesTabItem(
    items: List<MinduCategory>,
    index: Int,
    cardBgColor: Color,
    noinline onSelectCategory: (MinduCategory) -> Unit,
    subTextColor: Color,
    titleColor: Color,
) {
    // The index must be within items, or this lookup throws.
    val category = items[index]
    // The stored badgeColor value is converted to a Compose Color here.
    val badgeColor = Color(category.badgeColor)
    // The click lambda is remembered with onSelectCategory and category as keys. It is rebuilt
    // only when either of them changes.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(
            onClick = remember(
                onSelectCategory,
                category,
            ) { { onSelectCategory(category) } },
        ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBgColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        content = {
            CategoryCardContent(
                category,
                badgeColor,
                subTextColor,
                titleColor,
            )
        },
    )
}
