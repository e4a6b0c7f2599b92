/*
 * Holds one fixed badge for the contribute screen: bold 11sp text with 7dp horizontal and 2dp
 * vertical padding. It is stored as an internal @JvmField var composable lambda, like the other
 * component fields.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier

@JvmField
internal var contributeSiteBadge: @Composable () -> Unit = {
    Text(
        "\u95fd\u90fd\u5728\u7ebf",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF0698E4),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
    )
}
