/*
 * Supplies fixed Compose content for shared components: card badges, a video play overlay,
 * fullscreen and external-play controls, a refresh prompt row, a chevron drawn on a Canvas, an
 * update badge and a download button label. Like the detail-screen fields, each one is an internal
 * @JvmField var holding a composable lambda. Each lambda emits its content when a composable
 * invokes it. The lambdas share no state. The two RowScope labels need a Row-scoped caller.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The text is drawn in white and no background is set here, so it only shows up against a darker
 * backdrop supplied by the caller.
 */
@JvmField
internal var seasonalWellnessBadge: @Composable () -> Unit = {
    Text(
        "\u65f6\u4ee4\u4e0e\u517b\u751f",
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/**
 * This is a smaller version of the detail-screen video badge: 11sp instead of 12sp, and 6dp/2dp
 * padding instead of 8dp/4dp.
 */
@JvmField
internal var cardVideoBadge: @Composable () -> Unit = {
    Text(
        "\ud83c\udfac \u5f71\u50cf",
        color = Color(0xFF0698E4),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

@JvmField
internal var cardAudioBadge: @Composable () -> Unit = {
    Text(
        "\ud83d\udd0a \u6709\u58f0",
        color = Color(0xFF0698E4),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Unlike the decorative icons, this one has a contentDescription, so screen readers announce it.
 */
@JvmField
internal var videoPlayIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = "\u64ad\u653e\u89c6\u9891",
            modifier = Modifier.size(34.dp),
            tint = Color.White
        )
    }
}

@JvmField
internal var externalPlayButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u5168\u5c4f/\u5916\u90e8\u64ad\u653e", fontSize = 13.sp, color = Color(0xFF0698E4))
}

/**
 * No size modifier is set, so the Material3 Icon default size applies.
 */
@JvmField
internal var exitFullscreenIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "\u9000\u51fa\u5168\u5c4f",
        tint = Color.White
    )
}

/**
 * fillMaxSize makes the Row span its whole container, and the two Arrangement settings center the
 * text and icon inside it. maxLines = 1 keeps the prompt on a single line.
 */
@JvmField
internal var lastReadRefreshRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "\u4e0a\u6b21\u5230\u8fd9\uff0c\u70b9\u51fb\u5237\u65b0",
            color = Color.White,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Adds a fixed 6dp gap between the text and the 16dp refresh icon.
        Spacer(Modifier.width(6.dp))
        Icon(
            Icons.Default.Refresh,
            contentDescription = "\u70b9\u51fb\u5237\u65b0",
            tint = Color.White,
            modifier = Modifier.size(16.dp),
        )
    }
}

@JvmField
internal var doubleChevronIcon: @Composable () -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Double downward chevron drawn with rounded strokes
        Canvas(Modifier.size(20.dp)) {
            // For the 20dp canvas, w and h are both 20dp, so the stroke width is 0.125 × 20 =
            // 2.5dp.
            val w = size.width
            val h = size.height
            val sw = w * 0.125f
            val strokeStyle = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

            // Each moveTo starts a separate subpath, so the two V shapes are not joined. The first
            // runs from (4,4.4) down to (10,10) and up to (10... in dp: (16,4.4). The second is
            // the same shape moved down by 0.28h, which is 5.6dp.
            val path = Path().apply {
                moveTo(w * 0.2f, h * 0.22f)
                lineTo(w * 0.5f, h * 0.5f)
                lineTo(w * 0.8f, h * 0.22f)
                moveTo(w * 0.2f, h * 0.5f)
                lineTo(w * 0.5f, h * 0.78f)
                lineTo(w * 0.8f, h * 0.5f)
            }

            // A single drawPath call strokes both subpaths, and round caps and joins soften the
            // ends and the tips.
            drawPath(path, color = Color.White, style = strokeStyle)
        }
    }
}

/**
 * The text begins with a literal "OTA". The 10dp horizontal padding is the widest of any badge in
 * these files.
 */
@JvmField
internal var otaUpdateBadge: @Composable () -> Unit = {
    Text(
        "OTA \u7248\u672c\u66f4\u65b0",
        color = Color(0xFF0698E4),
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        fontWeight = FontWeight.Bold
    )
}

@JvmField
internal var browserDownloadButtonLabel: @Composable RowScope.() -> Unit = {
    Text("\u6d4f\u89c8\u5668\u4e0b\u8f7d", color = Color(0xFF0698E4), fontSize = 13.sp)
}
