/*
 * Lays out three children in one row. The left and right texts sit at the row's edges, centred
 * vertically. The decoration between them is sized from the gap and lifted above the row.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** 左右两段文字贴边排布，中间的装饰图按剩余间隙缩放并向上偏移。 */
internal object SeasonalWellnessMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Zero minimums let each text take its natural size. The children must be ordered left
        // text, decoration, right text.
        val textConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val leftPlaceable = measurables[0].measure(textConstraints)
        val rightPlaceable = measurables[2].measure(textConstraints)
        val rowH = maxOf(leftPlaceable.height, rightPlaceable.height)

        val gapPx = (constraints.maxWidth - leftPlaceable.width - rightPlaceable.width).coerceAtLeast(0)
        // Example at density 1 with width 360 and texts of 120 and 100: the gap is 140, and 148
        // clamps to 132. The height is 132/1.771, which rounds to 75. x is 120+round(8*0.56)=124,
        // and y is -8-16=-24.
        val decorW = (gapPx + 8.dp.roundToPx()).coerceIn(106.dp.roundToPx(), 132.dp.roundToPx())
        val decorH = (decorW / 1.771f).roundToInt()
        val decorPlaceable = measurables[1].measure(Constraints.fixed(width = decorW, height = decorH))

        val decorX = leftPlaceable.width + ((gapPx - decorW) * 0.56f).roundToInt()
        val decorY = -8.dp.roundToPx() - (decorH * 0.21f).roundToInt()
        return layout(constraints.maxWidth, rowH) {
            leftPlaceable.placeRelative(0, (rowH - leftPlaceable.height) / 2)
            rightPlaceable.placeRelative(
                constraints.maxWidth - rightPlaceable.width,
                (rowH - rightPlaceable.height) / 2,
            )
            decorPlaceable.placeRelative(decorX, decorY)
        }
    }
}
