/*
 * Saves the chosen destination and pushes it to the home-screen sport widget in one coroutine. The
 * coroutine fills in a missing place name, reuses or fetches a walking route, and caches a static
 * map. With no usable destination it caches a map of the current location instead. It then writes
 * the widget state, queues a sync, and closes the screen. The Compose state holders are read and
 * written in place, so the calling screen sees the route and saving flag change.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 保存目标地点：必要时逆地理补全地点名 → 获取步行路线 → 下载并缓存静态地图 → 立即更新小组件。
 */
private fun saveAndApplyToWidget(
    scope: CoroutineScope,
    appCtx: Context,
    onClose: () -> Unit,
    saving: MutableState<Boolean>,
    statusTip: MutableState<String>,
    targetName: MutableState<String>,
    targetLat: MutableDoubleState,
    targetLng: MutableDoubleState,
    walkMeters: MutableFloatState,
    routePolyline: MutableState<List<Wgs84ToGcj02Util.GcjPoint>>,
    curLng: MutableDoubleState,
    curLat: MutableDoubleState,
    curName: MutableState<String>,
    targetAddress: MutableState<String>
) {
    scope.launch {
        // Set before any network work so the screen can show progress; cleared only after the
        // widget state is written.
        saving.value = true
        statusTip.value = "正在生成桌面微缩街景地图并同步小组件…"

        // A coordinate of exactly 0.0 on both axes counts as no point, so (0.0, 0.0) is treated as
        // unset.
        val hasTargetPoint = targetLat.value != 0.0 || targetLng.value != 0.0
        val hasTargetName = targetName.value.isNotBlank() && targetName.value != "正在识别地点…" && hasTargetPoint
        // 若名称仍占位但已有经纬度，调用 Web Service 逆地理补全名称
        val resolvedTargetName = if (targetName.value == "正在识别地点…" && hasTargetPoint) {
            AmapWebApiClient.reverseGeocodePlaceName(targetLat.value, targetLng.value, appCtx)
        } else {
            targetName.value
        }
        // Uses the resolved name, so a blank geocoding result falls back to current-location mode.
        val effectiveHasDst =
            resolvedTargetName.isNotBlank() && (targetLat.value != 0.0 || targetLng.value != 0.0)

        var mapOk = false
        var finalWalkM = walkMeters.value
        if (!effectiveHasDst) {
            // 无有效目标：切换到「当前位置地图」模式
            AmapWebApiClient.clearStaticMapCache(appCtx)
            mapOk = AmapWebApiClient.cacheCurrentLocationMiniMap(
                appCtx,
                curLat.value,
                curLng.value,
                curName.value
            )
        } else {
            // 优先使用地图页已算出的路线与距离；仅在缺失折线时用 Web 步行 API 补齐
            if (routePolyline.value.size < 2) {
                val route = AmapWebApiClient.fetchFreeWalkingRoute(
                    appCtx,
                    curLng.value,
                    curLat.value,
                    targetLng.value,
                    targetLat.value
                )
                // When the fetch returns null, the earlier distance and polyline stay unchanged.
                if (route != null) {
                    finalWalkM = route.distanceMeters
                    routePolyline.value = route.polylineGcj
                }
            }
            // 距离无效时用直线距离兜底
            val safeWalk = if (finalWalkM >= 0f) finalWalkM else
                SportCalculator.computeStraightLineFallbackMeters(curLat.value, curLng.value, targetLat.value, targetLng.value)
            mapOk = AmapWebApiClient.downloadAndCacheStaticMap(
                appCtx,
                startLng = curLng.value,
                startLat = curLat.value,
                destLng = targetLng.value,
                destLat = targetLat.value,
                destName = resolvedTargetName,
                distanceMeters = safeWalk,
                polylineGcj = routePolyline.value
            )
        }

        // Without a destination, the target fields are zeroed and the distance becomes -1. The
        // resident map coordinates are kept only when caching succeeded.
        SportWidgetStore.updateStateAndRefresh(appCtx) {
            it.copy(
                curPlaceName = curName.value.ifBlank { "当前位置" },
                curLat = curLat.value,
                curLng = curLng.value,
                targetName = if (effectiveHasDst) resolvedTargetName else "",
                targetAddress = if (effectiveHasDst) targetAddress.value else "",
                targetLat = if (effectiveHasDst) targetLat.value else 0.0,
                targetLng = if (effectiveHasDst) targetLng.value else 0.0,
                distanceToTargetM = if (effectiveHasDst) finalWalkM else -1f,
                currentResidentMapLat = if (mapOk) curLat.value else 0.0,
                currentResidentMapLng = if (mapOk) curLng.value else 0.0,
                targetResidentMapLat = if (effectiveHasDst && mapOk) targetLat.value else 0.0,
                targetResidentMapLng = if (effectiveHasDst && mapOk) targetLng.value else 0.0,
            )
        }
        // Queued after the state write so the sync reads the new state.
        SportEnvSyncWorker.enqueueImmediateSync(appCtx)
        saving.value = false
        // For example, with no destination and a blank name, the message reports only the
        // current-location map.
        val msg = if (!effectiveHasDst && !hasTargetName) "已更新当前位置街景地图" else "已更新地图与目标位置：$resolvedTargetName"
        Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show()
        onClose()
    }
}
