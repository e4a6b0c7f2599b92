/*
 * Connects the target-location configuration screen's Compose state to the search, pick and save
 * routines it calls. The screen keeps its state as separate mutable holders, and the actions here
 * forward those holders by name, so each callee reads and writes the same objects the UI observes.
 * Search results feed a lazy list. Each row does what pickSpotAction does: it clears the result
 * list, then hands the chosen point to pickTargetPoint with saveConfig set. Two small private
 * composables draw the save button label and pill-shaped map chips.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Passes every holder unchanged to triggerFreeSearch and adds no logic of its own, so any change
 * to search behavior belongs in the callee.
 */
internal fun triggerSearchAction(
    focusManager: FocusManager,
    scope: CoroutineScope,
    keyword: MutableState<String>,
    statusTip: MutableState<String>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    searchResults: MutableState<List<AmapPoiTip>>
) {
    triggerFreeSearch(
        focusManager = focusManager,
        scope = scope,
        keyword = keyword,
        statusTip = statusTip,
        appCtx = appCtx,
        loading = loading,
        curLat = curLat,
        curLng = curLng,
        searchResults = searchResults
    )
}

/**
 * Makes a search result the target. The coordinates come from spot.gcjLat and spot.gcjLng, and the
 * address is district and address joined with no separator, so district "A区" and address "B路1号"
 * give "A区B路1号".
 */
internal fun pickSpotAction(
    spot: AmapPoiTip,
    searchResults: MutableState<List<AmapPoiTip>>,
    scope: CoroutineScope,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    activeTab: MutableState<Int>,
    calibrateCurrentMode: MutableState<Boolean>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    mapZoom: MutableFloatState,
    targetName: MutableState<String>,
    targetAddress: MutableState<String>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    appCtx: Context,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Pair<Double, Double>>>,
    statusTip: MutableState<String>
) {
    // Emptied before picking, so the result list disappears on the next recomposition whatever
    // pickTargetPoint then does.
    searchResults.value = emptyList<AmapPoiTip>()
    // Every pick from search passes saveConfig = true, and the holders are the same objects the
    // screen draws from, so any updates the callee makes show up there directly.
    pickTargetPoint(
        scope = scope,
        targetLat = targetLat,
        targetLng = targetLng,
        activeTab = activeTab,
        calibrateCurrentMode = calibrateCurrentMode,
        mapCenterLat = mapCenterLat,
        mapCenterLng = mapCenterLng,
        mapZoom = mapZoom,
        targetName = targetName,
        targetAddress = targetAddress,
        curLat = curLat,
        curLng = curLng,
        routeJob = routeJob,
        appCtx = appCtx,
        loading = loading,
        walkMeters = walkMeters,
        routePolyline = routePolyline,
        statusTip = statusTip,
        lat = spot.gcjLat,
        lng = spot.gcjLng,
        name = spot.name,
        addr = spot.district + spot.address,
        saveConfig = true
    )
}

// 列表项 key 用 id+name 拼接
private fun poiKey(poi: AmapPoiTip): String = "${poi.id}${poi.name}"

/**
 * Adds one row per current search result to the enclosing lazy list. Because searchResults.value
 * is read while the list content is built, replacing that list, including clearing it on a click,
 * rebuilds the rows.
 */
internal fun LazyListScope.buildFreeSearchResults(
    searchResults: MutableState<List<AmapPoiTip>>,
    scope: CoroutineScope,
    appCtx: Context,
    calibrateCurrentMode: MutableState<Boolean>,
    curLat: MutableDoubleState,
    curLng: MutableDoubleState,
    activeTab: MutableState<Int>,
    mapCenterLat: MutableDoubleState,
    mapCenterLng: MutableDoubleState,
    curName: MutableState<String>,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    routeJob: MutableState<Job?>,
    loading: MutableState<Boolean>,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Pair<Double, Double>>>,
    mapZoom: MutableFloatState,
    targetAddress: MutableState<String>
) {
    // Rows are keyed by poiKey, which joins id and name. Compose requires keys to be distinct
    // within a list, so the results must not repeat an id and name pair. The keys also keep row
    // state attached to the same POI when the list changes.
    items(
        searchResults.value,
        key = { poi -> poiKey(poi) }
    ) { spot ->
        PoiResultRow(
            name = spot.name,
            address = spot.district + spot.address,
            onClick = {
                searchResults.value = emptyList()
                pickTargetPoint(
                    scope = scope,
                    targetLat = targetLat,
                    targetLng = targetLng,
                    activeTab = activeTab,
                    calibrateCurrentMode = calibrateCurrentMode,
                    mapCenterLat = mapCenterLat,
                    mapCenterLng = mapCenterLng,
                    mapZoom = mapZoom,
                    targetName = targetName,
                    targetAddress = targetAddress,
                    curLat = curLat,
                    curLng = curLng,
                    routeJob = routeJob,
                    appCtx = appCtx,
                    loading = loading,
                    walkMeters = walkMeters,
                    routePolyline = routePolyline,
                    statusTip = statusTip,
                    lat = spot.gcjLat,
                    lng = spot.gcjLng,
                    name = spot.name,
                    addr = spot.district + spot.address,
                    saveConfig = true
                )
            }
        )
    }
}

/**
 * Forwards the target, current-position and route fields to saveAndApplyToWidget along with saving
 * and onClose, so all decisions about what gets saved live in the callee.
 */
internal fun saveAndApplyAction(
    scope: CoroutineScope,
    appCtx: Context,
    onClose: () -> Unit,
    saving: MutableState<Boolean>,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Pair<Double, Double>>>,
    curLng: MutableDoubleState,
    curLat: MutableDoubleState,
    curName: MutableState<String>,
    targetAddress: MutableState<String>
) {
    saveAndApplyToWidget(
        scope = scope,
        appCtx = appCtx,
        onClose = onClose,
        saving = saving,
        statusTip = statusTip,
        targetName = targetName,
        targetLat = targetLat,
        targetLng = targetLng,
        walkMeters = walkMeters,
        routePolyline = routePolyline,
        curLng = curLng,
        curLat = curLat,
        curName = curName,
        targetAddress = targetAddress
    )
}

// 保存按钮标签：已选终点时保存并同步，否则更新当前位置地图
@Composable
private fun RowScope.SaveButtonLabel(hasTarget: Boolean) {
    // The label depends only on hasTarget, so callers decide what counts as a chosen target.
    val label = if (hasTarget) "保存并同步到小组件" else "更新当前位置地图"
    // As a RowScope extension, this can only be placed inside row content such as a button's.
    Text(label, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
}

// 小尺寸地图工具胶囊按钮
@Composable
private fun SmallMapActionChip(label: String, bgColor: Color, textColor: Color, onClick: () -> Unit) {
    // The 999.dp radius exceeds half of any chip's height, and corner sizes are clamped, so both
    // ends come out fully round. Clip comes before background and clickable so the fill and the
    // press ripple stay inside the pill. Padding comes last so the whole padded area responds to
    // taps.
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bgColor)
            .clickable { onClick() }
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // maxLines = 1 keeps the chip to a single line, so long labels are cut off instead of
        // making the chip taller.
        Text(
            label, color = textColor, fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}
