/*
 * Holds fixed Compose content for the article detail screen: a row-scoped button label, two small
 * text badges, two placeholder texts and a centered icon. Each one is a composable lambda kept in
 * an internal top-level var marked @JvmField, so Java can read it as a plain static field. Callers
 * invoke these lambdas from inside their own composables. No state is shared between them. Because
 * each field is a var, assigning a new lambda changes what every later caller renders.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means this label can only be invoked where a Row scope is in place, such
 * as the content slot of a Material3 button.
 */
@JvmField
internal var readingSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Aa",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF0698E4)
    )
}

/**
 * Uses the same style as detailAudioBadge. The 8dp horizontal and 4dp vertical padding adds 16dp
 * of width and 8dp of height around the text.
 */
@JvmField
internal var detailVideoBadge: @Composable () -> Unit = {
    Text(
        "\ud83c\udfac \u5f71\u50cf",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF0698E4),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

@JvmField
internal var detailAudioBadge: @Composable () -> Unit = {
    Text(
        "\ud83d\udd0a \u6709\u58f0",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF0698E4),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * No color is given, so Text takes the surrounding content color. Only the 13sp size is fixed.
 */
@JvmField
internal var commentNicknamePlaceholder: @Composable () -> Unit = {
    Text("\u60a8\u7684\u6635\u79f0\uff08\u9009\u586b\uff0c\u9ed8\u8ba4\uff1a\u95fd\u90fd\u8bfb\u8005\uff09", fontSize = 13.sp)
}

@JvmField
internal var commentTextPlaceholder: @Composable () -> Unit = {
    Text("\u5199\u4e0b\u60a8\u7684\u8bfb\u540e\u611f\u6216\u4e61\u571f\u8bb0\u5fc6\u2026", fontSize = 13.sp)
}

@JvmField
internal var commentNicknameIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The null contentDescription marks this 18dp icon as decorative, so accessibility
        // services skip it.
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            tint = Color(0xFF0698E4),
            modifier = Modifier.size(18.dp)
        )
    }
}
