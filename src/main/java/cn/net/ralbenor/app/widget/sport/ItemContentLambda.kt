/*
 * Draws one row of the POI search result list. Each row takes its item by position, shows the POI
 * name and an optional district-and-address line, and ends with a divider. The class only holds
 * the dialog's shared state holders and passes them unchanged to TargetLocationPoiClick. A tap
 * therefore updates the same position, target, route and map state that the rest of the dialog
 * reads.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** TargetLocationFreeMapDialog 搜索结果列表每项内容，使用 remember 缓存 POI 点击回调。 */
private class ItemContentLambda(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val appCtx: Context,
    private val searchResults: MutableState<List<AmapPoiTip>>,
    private val calibrateCurrentMode: MutableState<Boolean>,
    private val curLat: MutableDoubleState,
    private val curLng: MutableDoubleState,
    private val activeTab: MutableState<MapFocusTab>,
    private val mapCenterLat: MutableDoubleState,
    private val mapCenterLng: MutableDoubleState,
    private val curName: MutableState<String>,
    private val statusTip: MutableState<String>,
    private val targetName: MutableState<String>,
    private val targetLat: MutableDoubleState,
    private val targetLng: MutableDoubleState,
    private val routeJob: MutableState<Job?>,
    private val loading: MutableState<Boolean>,
    private val walkMeters: MutableFloatState,
    private val routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    private val mapZoom: MutableFloatState,
    private val targetAddress: MutableState<String>,
) {
    /**
     * This is called for each list position, and index picks the POI whose row and click handler
     * are built.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every element must be an AmapPoiTip. Any other element, including null, makes this cast
        // throw, and so does an index outside items.
        val poi = items[index] as AmapPoiTip
        // The handler is rebuilt only when scope, appCtx or poi changes. The state holders are not
        // remember keys, so the cached handler keeps the holder objects it captured when it was
        // first built.
        val onPoiClick =
            remember(scope, appCtx, poi) {
                TargetLocationPoiClick(
                    poi,
                    searchResults,
                    calibrateCurrentMode,
                    scope,
                    curLat,
                    curLng,
                    activeTab,
                    mapCenterLat,
                    mapCenterLng,
                    curName,
                    appCtx,
                    statusTip,
                    targetName,
                    targetLat,
                    targetLng,
                    routeJob,
                    loading,
                    walkMeters,
                    routePolyline,
                    mapZoom,
                    targetAddress,
                )
            }
        // The whole padded column is the click target, so a tap on either text line or on the
        // padding triggers onPoiClick. The divider below lies outside it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPoiClick)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = poi.name,
                color = Color(0xFF111827),
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Trim removes the separating space when a part is empty. For example, a district with
            // an empty address leaves just the district, and two empty parts leave an empty
            // string.
            val sub =
                "${poi.district} ${poi.address}"
                    .trim()
            // When there is nothing to show, the second line is skipped entirely, so rows without
            // a district or address are shorter.
            if (sub.isNotBlank()) {
                Text(
                    text = sub,
                    color = Color(0xFF6B7280),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // It is drawn after the column, so every row, including the last, ends with a separator.
        HorizontalDivider(color = Color(0xFFE2E8F0))
    }
}
