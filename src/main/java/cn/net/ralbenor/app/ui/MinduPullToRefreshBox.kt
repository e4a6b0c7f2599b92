/*
 * Wraps scrollable content in a pull-to-refresh container and calls onRefresh when a downward pull
 * from the top goes far enough. The pull is tracked along two paths at once: nested-scroll
 * callbacks from the child list, and a raw pointer loop that watches the Initial pass. Both paths
 * write the shared pullOffsetPx and triggeredInCurrentGesture, so a refresh fired by one is not
 * fired again by the other in the same gesture. The offset is animated into a hint capsule at the
 * top. While isRefreshing is true, a thin progress bar and a spinner show, and a non-null
 * bannerText replaces the hint with its own capsule.
 */
package cn.net.ralbenor.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * isAtTop gates every pull, so the caller must keep it accurate for the wrapped list. Only a
 * change of isRefreshing back to false clears a leftover offset from outside the gestures.
 */
@Composable
fun MinduPullToRefreshBox(
    isAtTop: Boolean,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    /** 滚动方向回调：手指向下拖动时为 true，向上时为 false */
    onScrollDirectionChange: ((Boolean) -> Unit)? = null,
    bannerText: String? = null,
    bannerBgColor: Color = Color.White,
    bannerTextColor: Color = Color(0xFF1F2937),
    bannerHasBorder: Boolean = true,
    refreshingContentColor: Color? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // A null refreshingContentColor falls back to a fixed accent. That accent colours the spinner
    // and the ready text, but the top progress bar uses its own literal colour.
    val activeAccentColor =
        refreshingContentColor 
            ?: Color(0xFF0698E4)
            
    val density = LocalDensity.current
    // 下拉约 46dp 松手即可触发刷新
    val triggerThresholdPx = remember(density) { with(density) { 46.dp.toPx() } }
    // Reaching this fires a refresh mid-drag without waiting for release. With the nested-scroll
    // damping of 0.65, 78dp of offset needs about 120dp of finger travel. Because maxPullPx is
    // 105dp, the clamp never blocks this trigger.
    val autoTriggerPx = remember(density) { with(density) { 78.dp.toPx() } }
    val maxPullPx = remember(density) { with(density) { 105.dp.toPx() } }
    // The pointer path ignores this much downward travel before it starts to pull, and subtracts
    // it from the pull it computes.
    val touchSlopPx = remember(density) { with(density) { 10.dp.toPx() } }
    // Written by both input paths and read for the animation and the ready label, so it holds the
    // raw, unanimated pull.
    var pullOffsetPx by remember { mutableFloatStateOf(0f) }
    // Stops a second onRefresh in one gesture. It is cleared on press-down, on pointer release and
    // at the end of onPreFling.
    var triggeredInCurrentGesture by remember { mutableStateOf(false) }

    LaunchedEffect(isRefreshing) {
        if (!isRefreshing) pullOffsetPx = 0f
    }

    // The connection and pointer block outlive recompositions, so they read these holders to see
    // the latest arguments instead of the values captured at creation.
    val currentIsAtTop by rememberUpdatedState(isAtTop)
    val currentIsRefreshing by rememberUpdatedState(isRefreshing)
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    val currentOnDirectionChange by rememberUpdatedState(onScrollDirectionChange)

    // Remembered without keys, so this object is built once and reaches parameters only through
    // the current* holders.
    val connection = remember {
        object : NestedScrollConnection {
            // 纵向滚动超过 8px 时通知滚动方向
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                when {
                    // Vertical deltas within ±8px report no direction at all.
                    available.y < -8f -> currentOnDirectionChange?.invoke(false)
                    available.y > 8f -> currentOnDirectionChange?.invoke(true)
                }
                // 已处于下拉状态时，先用向上的滚动回收下拉偏移（让拉条与列表不错位）
                if (source == NestedScrollSource.Drag && pullOffsetPx > 0f && available.y < 0f) {
                    // Only as much upward scroll as the offset holds is taken. For example, with
                    // an offset of 30 and available.y of -50, it consumes -30, the offset becomes
                    // 0, and the list receives the remaining -20.
                    val consumedY = available.y.coerceAtLeast(-pullOffsetPx)
                    pullOffsetPx = (pullOffsetPx + consumedY).coerceAtLeast(0f)
                    return Offset(0f, consumedY)
                }
                return Offset.Zero
            }

            // 当向下拖拽且列表已到顶部，拦截滚动事件以实现拉条贴手动画
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source == NestedScrollSource.Drag && available.y > 0f && currentIsAtTop && !currentIsRefreshing) {
                    // Once a refresh has fired in this gesture, further downward drag is still
                    // consumed, so the list stays put, but the offset no longer grows.
                    if (!triggeredInCurrentGesture) {
                        // 阻尼系数
                        pullOffsetPx = (pullOffsetPx + available.y * 0.65f).coerceAtMost(maxPullPx)
                        // For example, an offset of 70px plus 20px × 0.65 gives 83px, which is at
                        // least 78dp at density 1, so the refresh fires at once.
                        if (pullOffsetPx >= autoTriggerPx) {
                            triggeredInCurrentGesture = true
                            // Zeroed before onRefresh so the hint does not linger. The animation
                            // then moves to the fixed 38dp used while refreshing.
                            pullOffsetPx = 0f
                            currentOnRefresh()
                        }
                    }
                    // 消费下拉偏移量，阻止列表随手指滚动
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * Runs when a nested-scroll drag ends. Releasing at 46dp or more fires a refresh, and
             * anything less snaps back. Returning Zero leaves the whole velocity to the list.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (!triggeredInCurrentGesture && pullOffsetPx >= triggerThresholdPx && !currentIsRefreshing) {
                    triggeredInCurrentGesture = true
                    pullOffsetPx = 0f
                    currentOnRefresh()
                } else {
                    pullOffsetPx = 0f
                }
                triggeredInCurrentGesture = false
                return Velocity.Zero
            }
        }
    }

    // Keyed on the density-based thresholds so the lambda captures their current pixel values.
    val pointerBlock: suspend PointerInputScope.() -> Unit = remember(
        touchSlopPx,
        maxPullPx,
        autoTriggerPx,
        triggerThresholdPx,
    ) {
        {
            awaitPointerEventScope {
                var dragStartX = 0f
                var dragStartY = 0f
                var lastDragY = 0f
                var directionHandedOff = false
                while (true) {
                    // The Initial pass delivers events here before the child list sees them, and
                    // nothing here consumes a change, so the list still scrolls normally.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Only the first pointer is tracked, and events without changes are skipped.
                    val change = event.changes.firstOrNull() ?: continue
                    when {
                        // Press-down starts a fresh gesture and also clears the flag that the
                        // nested-scroll path shares.
                        change.pressed && !change.previousPressed -> {
                            dragStartX = change.position.x
                            dragStartY = change.position.y
                            lastDragY = dragStartY
                            directionHandedOff = false
                            triggeredInCurrentGesture = false
                        }
                        change.pressed && change.previousPressed -> {
                            // dx is measured from the press point and dy from the press point or
                            // the last hand-off, while deltaY is the step since the previous move
                            // event.
                            val dx = change.position.x - dragStartX
                            var dy = change.position.y - dragStartY
                            val deltaY = change.position.y - lastDragY
                            lastDragY = change.position.y

                            // Pulling starts only when the finger moves down past the slop, mostly
                            // vertically, at the top and not refreshing. With dy=40, dx=30 passes
                            // (40 > 37.5), while dx=34 fails (40 < 42.5).
                            if (!directionHandedOff &&
                                dy > touchSlopPx &&
                                abs(dy) > abs(dx) * 1.25f &&
                                currentIsAtTop &&
                                !currentIsRefreshing
                            ) {
                                directionHandedOff = true
                                // The pull is measured from here, not from the press point, so
                                // travel spent scrolling the list back to the top is not counted.
                                dragStartY = change.position.y - touchSlopPx
                                dy = touchSlopPx
                                currentOnDirectionChange?.invoke(true)
                            }

                            if (directionHandedOff && !currentIsRefreshing && !triggeredInCurrentGesture) {
                                when {
                                    // 用户向上滑，取消拉拽物理态
                                    !currentIsAtTop && deltaY < 0f -> {
                                        // If the list has left the top and the finger moves up,
                                        // the pull is dropped. The hand-off can be re-earned later
                                        // in the same press.
                                        directionHandedOff = false
                                        pullOffsetPx = 0f
                                    }
                                    deltaY != 0f -> {
                                        // For example, at density 3 the slop is 30px, so dy=100px
                                        // gives (100−30)×0.62 = 43.4px.
                                        val targetFromTouch = (dy - touchSlopPx).coerceAtLeast(0f) * 0.62f
                                        // While moving down, a larger offset from the nested path
                                        // is kept. Any upward step resets the offset to the
                                        // touch-based value.
                                        if (targetFromTouch > pullOffsetPx || deltaY < 0f) {
                                            pullOffsetPx = targetFromTouch.coerceIn(0f, maxPullPx)
                                        }
                                        // After an auto-trigger, the hand-off is cleared so the
                                        // rest of the press no longer moves the offset.
                                        if (pullOffsetPx >= autoTriggerPx) {
                                            triggeredInCurrentGesture = true
                                            directionHandedOff = false
                                            pullOffsetPx = 0f
                                            currentOnRefresh()
                                        }
                                    }
                                }
                            }
                        }
                        // Release uses the same 46dp rule as onPreFling. Whichever runs first
                        // zeroes the offset, so the other one fails the threshold check and only
                        // resets.
                        !change.pressed && change.previousPressed -> {
                            if (!triggeredInCurrentGesture && pullOffsetPx >= triggerThresholdPx && !currentIsRefreshing) {
                                triggeredInCurrentGesture = true
                                pullOffsetPx = 0f
                                currentOnRefresh()
                            } else {
                                pullOffsetPx = 0f
                            }
                            directionHandedOff = false
                            triggeredInCurrentGesture = false
                        }
                    }
                }
            }
        }
    }

    // While refreshing, the target is a fixed 38dp. During a pull, a 40ms tween keeps the capsule
    // close to the finger, and the 200ms snap-back plays only once the offset is 0.
    val animatedPullDp by animateDpAsState(
        targetValue = if (isRefreshing) 38.dp else with(density) { pullOffsetPx.toDp() },
        animationSpec = tween(if (pullOffsetPx > 0f) 40 else 200),
        label = "pullOffsetAnim",
    )

    // content is drawn first, so the progress bar and capsules overlay it.
    Box(
        modifier = modifier
            .nestedScroll(connection)
            .pointerInput(Unit, pointerBlock),
        contentAlignment = Alignment.TopStart,
    ) {
        content()

        // 顶边刷新进度条
        if (isRefreshing) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .align(Alignment.TopCenter),
                color = Color(0xFF0698E4),
            )
        }

        // 下拉提示胶囊
        if (animatedPullDp > 6.dp && bannerText == null) {
            // Compares the raw offset, so the label switches as soon as the pull passes 46dp,
            // ahead of the animation.
            val readyToRelease = pullOffsetPx >= triggerThresholdPx
            // The top padding is 0.55 of the animated pull, clamped to 6–46dp. A 60dp pull gives
            // 33dp, and the 38dp refreshing value gives 20.9dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = (animatedPullDp * 0.55f).coerceIn(6.dp, 46.dp))
                    .align(Alignment.TopCenter),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = bannerBgColor,
                    shadowElevation = 4.dp,
                    border = if (bannerHasBorder) {
                        // The border is derived from the text colour at low alpha, so it follows
                        // custom banner colours.
                        BorderStroke(0.8.dp, bannerTextColor.copy(alpha = 0.16f))
                    } else null
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // This branch can show because the 38dp refreshing target keeps the
                        // animated pull above the 6dp needed to display the capsule.
                        if (isRefreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(13.dp),
                                color = activeAccentColor,
                                strokeWidth = 1.8.dp,
                                trackColor = Color.Transparent,
                            )
                            Spacer(Modifier.width(7.dp))
                            Text(
                                "正在更新…",
                                color = activeAccentColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            Text(
                                if (readyToRelease) "↑ 松手立即更新" else "↓ 下拉更新本页",
                                color = if (readyToRelease) activeAccentColor else bannerTextColor.copy(alpha = 0.82f),
                                fontSize = 12.sp,
                                fontWeight = if (readyToRelease) FontWeight.Bold else FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }

        // A non-null bannerText shows this capsule and also hides the pull hint above.
        AnimatedVisibility(
            visible = bannerText != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            if (bannerText != null) {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = bannerBgColor,
                    shadowElevation = 4.dp,
                    border = if (bannerHasBorder) {
                        // Unlike the pull capsule, this border uses a fixed colour rather than one
                        // derived from bannerTextColor.
                        BorderStroke(0.8.dp, Color(0xFFE5E7EB))
                    } else null
                ) {
                    Text(
                        bannerText,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = bannerTextColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
