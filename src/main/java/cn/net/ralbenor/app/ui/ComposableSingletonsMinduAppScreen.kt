/*
 * Holds fixed pieces of Compose UI as composable lambda values in one object, so each label, icon
 * or pager page is created once and handed to slot parameters elsewhere instead of being rebuilt.
 * Most are plain Text labels with set padding, color, size and weight. A few take a RowScope
 * receiver so they fit row-based slots, and one takes a PagerScope receiver with the page index
 * and picks a widget preview image and colors for it. None keep state or read data other than
 * drawable resources, so they can be called in any order and any number of times.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.ralbenor.app.R

/**
 * Every member is an internal, read-only val, so these lambdas are reachable only within the same
 * module and are never reassigned.
 */
object ComposableSingletonsMinduAppScreen {

    internal val skipSplashLabel: @Composable (() -> Unit) = @Composable {
        // The padding is on the Text itself, so the label carries its own 12dp by 5dp inset
        // whatever container wraps it.
        Text(
            text = "跳过",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 12.sp
        )
    }

    internal val solarTermBadge: @Composable (() -> Unit) = @Composable {
        Text(
            text = "今日节气",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val refreshLatestLabel: @Composable (() -> Unit) = @Composable {
        Text("刷新最新文章")
    }

    internal val contributeLabel: @Composable (() -> Unit) = @Composable {
        Text("欢迎投稿")
    }

    internal val aboutLabel: @Composable (() -> Unit) = @Composable {
        Text("关于福州十邑")
    }

    /**
     * The RowScope receiver lets this be passed as content that runs inside a row, such as a
     * Material3 Button's content slot. The text itself uses no RowScope members.
     */
    internal val backToListLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "返回列表",
            color = Color(0xFF0698E4),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     * The Clear icon below instead announces its label.
     */
    internal val searchIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color(0xFF0698E4)
        )
    }

    internal val clearIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "清除"
        )
    }

    internal val searchButtonLabel: @Composable (() -> Unit) = @Composable {
        Text(
            text = "搜索",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Icon and text are centered vertically in one row with a fixed 3dp gap. The 14dp icon sits
     * beside 12sp text, and both share the tint 0xFF0698E4 so they read as one control.
     */
    internal val randomPicksRefreshLabel: @Composable (() -> Unit) = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This description gives screen readers a longer label than the short visible text
            // beside it.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "刷新浮光掠影随机文章",
                modifier = Modifier.size(14.dp),
                tint = Color(0xFF0698E4)
            )
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = "刷新",
                color = Color(0xFF0698E4),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    internal val versionBadge: @Composable (() -> Unit) = @Composable {
        Text(
            text = "v6.17",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = Color(0xFF0E7AC4),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val installPermissionTitle: @Composable (() -> Unit) = @Composable {
        Text(
            text = "安装 / 升级权限确认 (v5.84)",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color(0xFF0698E4),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This uses the same RowScope receiver as the other button-style labels, so it can fill a
     * row-based content slot.
     */
    internal val confirmAndGrantLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "确认并授权",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val widgetAddedBadge: @Composable (() -> Unit) = @Composable {
        Text(
            text = "已添加",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = Color(0xFF15803D),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Maps the page index to a background, border, image and label. For example, page 2 gets
     * background 0xFFEDF6FD, border 0xFFCCE0F2 and the clock-calendar preview. Page 0 gets the
     * else colors and the article preview.
     */
    internal val widgetPreviewPage: @Composable (PagerScope.(page: Int) -> Unit) =
        @Composable { page ->
            val pageBg = when (page) {
                // Only pages 2 and 3 are singled out, so pages 0, 1 and any index outside 0..3
                // share the else colors.
                2 -> Color(0xFFEDF6FD)
                3 -> Color(0xFFF3F5F7)
                else -> Color(0xFFF7F4EB)
            }
            val pageBorder = when (page) {
                2 -> Color(0xFFCCE0F2)
                3 -> Color(0xFFE2E8F0)
                else -> Color(0xFFE6DFCE)
            }
            // Only pages 0 to 2 are named here, so page 3 and any higher index fall through to the
            // sport preview.
            val imageRes = when (page) {
                0 -> R.drawable.widget_preview_article
                1 -> R.drawable.widget_preview_season
                2 -> R.drawable.widget_preview_clock_calendar
                else -> R.drawable.widget_preview_sport
            }
            // The label becomes the image's contentDescription, which gives screen readers a text
            // name for each preview.
            val label = when (page) {
                0 -> "随机文章与搜索小组件预览"
                1 -> "时令与养生小组件预览"
                2 -> "时辰时钟与农历节气小组件预览"
                else -> "闽都在线运动小组件预览"
            }
            // The Box fills the page and centers the card. Since the Surface only fills the width
            // and wraps the image's height, a short image leaves empty space above and below it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 0.dp),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = pageBg,
                    border = BorderStroke(1.dp, pageBorder),
                    shadowElevation = 6.dp
                ) {
                    // Padding comes before clip, so the 6dp inset shows the Surface color as a
                    // frame and the 16dp rounding applies to the image inside it. That radius is
                    // smaller than the card's 20dp, so the corners nest. FillWidth scales the
                    // image to the card width and lets its height follow the image's aspect ratio.
                    Image(
                        painter = painterResource(id = imageRes),
                        contentDescription = label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(6.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        }

    /**
     * This also has a RowScope receiver, so it can serve as the content of a row-based button
     * slot.
     */
    internal val addToHomeScreenLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "添加到桌面",
            color = Color.White,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
