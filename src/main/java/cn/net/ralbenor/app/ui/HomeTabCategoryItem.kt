/*
 * Renders one entry of a lazily built category row as a function object that the lazy list calls
 * with each index. The entry looks up its category and compares its id with the selected id. It
 * then draws the name above a short underline bar, and that comparison sets the style of both.
 * Tapping the entry hands the category back through the callback, while the selection itself is
 * owned by the caller and passed in.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.ralbenor.app.model.MinduCategory

@Composable
internal fun LazyItemScope.HomeTabCategoryItem(
    items: List<MinduCategory>,
    index: Int,
    selectedCategoryId: Int,
    onSelectCategory: (MinduCategory) -> Unit,
    titleColor: Color,
    subTextColor: Color
) {
    run {
        // An index outside items throws, so the lazy list must be built with items.size as its
        // count.
        val category = items[index]
        // Only the category whose id equals selectedCategoryId is highlighted; if no id matches,
        // every entry is drawn unselected.
        val selected = category.id == selectedCategoryId
        Column(
            modifier = Modifier
                .clickable { onSelectCategory(category) }
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                category.name,
                color = if (selected) titleColor else subTextColor,
                fontSize = if (selected) 16.sp else 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(Modifier.height(5.dp))
            // The bar keeps its 16 by 3 dp space whether or not the entry is selected, so only its
            // color follows the selection.
            Box(
                modifier = Modifier
                    .width(16.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (selected) Color(0xFF0698E4) else Color.Transparent)
            )
        }
    }
}
