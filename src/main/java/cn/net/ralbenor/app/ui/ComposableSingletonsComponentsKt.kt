/*
 * Holds fixed composable lambdas that draw small, argument-free pieces of UI: media badges, a play
 * overlay, link-style labels, a close icon, a refresh banner row and a double-chevron glyph. Each
 * one is a val created once with the object, so the same lambda instance can be passed into a slot
 * on every recomposition. None of them reads state or takes parameters. Two have a RowScope
 * receiver so they fit slots that expect row content. The text colors repeat one literal, so
 * changing it means editing each lambda.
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

object ComponentsKtSingletons {
  /**
   * Compact badge label whose 1.5dp vertical padding keeps it low; the next lambda repeats this
   * exact style, so change both together.
   */
  internal val compactVideoBadge: @Composable () -> Unit = {
    Text(
      text = "🎬 影像",
      modifier = Modifier.padding(horizontal = 5.5.dp, vertical = 1.5.dp),
      color = Color(0xFF0698E4),
      fontSize = 10.5.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val compactAudioBadge: @Composable () -> Unit = {
    Text(
      text = "🔊 有声",
      modifier = Modifier.padding(horizontal = 5.5.dp, vertical = 1.5.dp),
      color = Color(0xFF0698E4),
      fontSize = 10.5.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Centers a 34dp white play icon in a Box that takes its size from the caller.
   */
  internal val videoPlayIcon: @Composable () -> Unit = {
    Box(
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = "播放视频",
        modifier = Modifier.size(size = 34.dp),
        tint = Color.White,
      )
    }
  }

  /**
   * The RowScope receiver lets this be passed where row-scoped content is expected; it adds no
   * padding of its own.
   */
  internal val externalPlayButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "全屏/外部播放",
      color = Color(0xFF0698E4),
      fontSize = 13.sp,
    )
  }

  /**
   * No size modifier is given, so the icon uses the Icon composable's default size.
   */
  internal val exitFullscreenIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "退出全屏",
      tint = Color.White,
    )
  }

  /**
   * Fills its parent and centers text and icon horizontally; maxLines = 1 keeps the label on one
   * line when width is tight, and the 6dp spacer separates it from the 16dp refresh icon.
   */
  internal val lastReadRefreshRow: @Composable () -> Unit = {
    Row(
      modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Center,
    ) {
      Text(
        text = "上次到这，点击刷新",
        color = Color.White,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
      )
      Spacer(modifier = Modifier.width(6.dp))
      Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "点击刷新",
        modifier = Modifier.size(size = 16.dp),
        tint = Color.White,
      )
    }
  }

  internal val doubleChevronIcon: @Composable () -> Unit = {
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center,
    ) {
      // Two stacked downward chevrons
      Canvas(modifier = Modifier.size(size = 20.dp)) {
                  // The stroke is one eighth of the canvas width, so on the 20dp canvas it is
                  // 2.5dp; round caps and joins soften the chevron tips.
                  val strokeWidth: Float = size.width * 0.125f
                  val stroke: Stroke =
                      Stroke(
                          width = strokeWidth,
                          cap = StrokeCap.Round,
                          join = StrokeJoin.Round,
                      )
                  val path: Path = Path()
                  // The first chevron runs from (0.2, 0.22) down to (0.5, 0.5) and back up to
                  // (0.8, 0.22); on the 20dp canvas that is 4,4.4 to 10,10 to 16,4.4.
                  path.moveTo(x = size.width * 0.2f, y = size.height * 0.22f)
                  path.lineTo(x = size.width * 0.5f, y = size.height * 0.5f)
                  path.lineTo(x = size.width * 0.8f, y = size.height * 0.22f)
                  // moveTo starts a separate subpath so the two chevrons are not joined; the
                  // second is the same shape shifted down by 0.28 of the height, with its tip at
                  // 0.78 (15.6dp).
                  path.moveTo(x = size.width * 0.2f, y = size.height * 0.5f)
                  path.lineTo(x = size.width * 0.5f, y = size.height * 0.78f)
                  path.lineTo(x = size.width * 0.8f, y = size.height * 0.5f)
                  drawPath(path = path, color = Color.White, style = stroke)
                }
    }
  }

  /**
   * A bolder, more padded badge than the media badges, in the same text color.
   */
  internal val otaUpdateBadge: @Composable () -> Unit = {
    Text(
      text = "OTA 版本更新",
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
      color = Color(0xFF0698E4),
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Same 13sp style as the other row-scoped label, with no padding.
   */
  internal val browserDownloadButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "浏览器下载",
      color = Color(0xFF0698E4),
      fontSize = 13.sp,
    )
  }
}
