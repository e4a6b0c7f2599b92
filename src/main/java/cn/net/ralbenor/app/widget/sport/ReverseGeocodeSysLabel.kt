/*
 * Turns a coordinate into a short place label through the platform Geocoder, preferring the
 * feature name, then the street, then a trimmed address line. The sub-locality is put in front
 * when the chosen part does not already start with it. Any exception yields an empty string.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

/**
 * 系统逆地理编码取简短地点标签；失败或无结果时返回空串。
 *
 * 依次尝试 featureName、[Address.getThoroughfare]、[Address.getAddressLine]。
 */
suspend fun reverseGeocodeSysLabel(context: Context, gcj: Wgs84ToGcj02Util.GcjPoint): String =
    runCatching {
        val list = Geocoder(context, Locale.CHINA).getFromLocation(
            gcj.lat,
            gcj.lng,
            2,
        )
        // Only the first of up to two results is used, and a null or empty list gives "".
        val addr = list?.firstOrNull() ?: return@runCatching ""
        val sub = addr.subLocality?.trim().orEmpty()
        val throughfare = addr.thoroughfare?.trim().orEmpty()
        val fea = addr.featureName?.trim().orEmpty()

        // 优先用 featureName，纯数字/连字符（如门牌号）时跳过
        if (fea.isNotBlank() && fea != sub) {
            // A feature name like "12-3" counts as number-only, so the code falls through to the
            // thoroughfare.
            val isNumberOnly =
                fea.all { it.isDigit() || it == '-' }
            if (!isNumberOnly) {
                // The sub-locality is joined with a middle dot, so sub "A" and feature "B" give
                // "A·B".
                return@runCatching if (sub.isNotBlank() && !fea.startsWith(sub)) {
                    "$sub·$fea"
                } else {
                    fea
                }
            }
        }

        if (throughfare.isNotBlank()) {
            return@runCatching if (sub.isNotBlank() && !throughfare.startsWith(sub)) {
                "$sub$throughfare"
            } else {
                throughfare
            }
        }

        // 否则取地址行：去掉国家/省/市前缀后截取前 12 字
        val line = addr.getAddressLine(0)?.trim().orEmpty()
        // Each prefix is removed only if it leads at that point in the chain, and the result is
        // then cut to 12 characters.
        line
            .removePrefix("中国")
            .removePrefix("福建省")
            .removePrefix("福州市")
            .take(12)
    }.getOrDefault("")
