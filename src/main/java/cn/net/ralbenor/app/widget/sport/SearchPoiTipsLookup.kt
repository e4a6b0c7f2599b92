/*
 * Searches place tips for a keyword by building a list in stages and returning it wrapped in
 * Result.success. Built-in landmarks that match come first. If there are fewer than 10, the
 * platform Geocoder adds results, converted to GCJ-02 coordinates. If there are still fewer than
 * 4, the list is reordered by distance to the given point. Finally, near-duplicate tips are
 * dropped.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

suspend fun searchPoiTipsLookup(
    keywords: String,
    context: Context?,
    cityHint: String,
    nearGcjLat: Double,
    nearGcjLng: Double
): Result<List<AmapPoiTip>> {
    val fujian = AmapWebApiClient.BUILTIN_FUJIAN_LANDMARKS
    val kw = keywords.trim()
    // A blank keyword returns an empty success without touching the landmarks or the geocoder.
    if (kw.isEmpty()) return Result.success(emptyList())
    val localHits = fujian.filter {
        it.name.contains(kw, ignoreCase = true) ||
                it.district.contains(kw, ignoreCase = true) ||
                it.address.contains(kw, ignoreCase = true) ||
                kw.contains(it.name.take(3), ignoreCase = true)
    }
    val merged = ArrayList<AmapPoiTip>(localHits)

    // The geocoder is only consulted when a context exists, a geocoder service is present and
    // local hits number under 10.
    if (context != null && Geocoder.isPresent() && merged.size < 10) {
        // The city-prefixed query runs first and the bare keyword second, unless the keyword
        // already contains the hint.
        val queries = if (cityHint.isNotBlank() && !kw.contains(cityHint)) {
            listOf("$cityHint$kw", kw)
        } else {
            listOf(kw)
        }
        for (q in queries) {
            // The cap is checked per query, not per address, so one query can add up to 8 results
            // past 10.
            if (merged.size >= 10) break
            val sys = withTimeoutOrNull(2200L) {
                searchSysAddressesOnThread(context, q)
            }
            // A null result from a timeout or a geocoder exception skips to the next query.
            if (sys.isNullOrEmpty()) continue
            sys.forEachIndexed { index, addr ->
                if (!addr.hasLatitude() || !addr.hasLongitude()) return@forEachIndexed
                // Converting to GCJ-02 puts geocoder points in the same frame as the landmark
                // coordinates.
                val gcj = Wgs84ToGcj02Util.wgs84ToGcj02(addr.latitude, addr.longitude)
                val feature = addr.featureName?.trim().orEmpty()
                val thoro = addr.thoroughfare?.trim().orEmpty()
                val subloc = addr.subLocality?.trim().orEmpty()
                val locality = addr.locality?.trim().orEmpty()
                val line0 = (0..addr.maxAddressLineIndex).firstNotNullOfOrNull { idx ->
                    addr.getAddressLine(idx)?.trim()?.takeIf { it.isNotBlank() }
                }.orEmpty()
                // Feature name is used unless it merely repeats the sublocality or locality, then
                // thoroughfare, then the first address line with fixed leading prefixes removed.
                val name = when {
                    feature.isNotBlank() && feature != subloc && feature != locality -> feature
                    thoro.isNotBlank() -> thoro
                    line0.isNotBlank() -> line0
                        .removePrefix("中国")
                        .removePrefix("福建省")
                        .removePrefix("福州市")
                        .ifBlank { kw }
                    else -> kw
                }
                val district = listOf(locality, subloc)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString("")
                val address = line0
                    .removePrefix("中国")
                    .ifBlank { thoro }
                // The id combines the query hash with the address's index in that query's results.
                merged += AmapPoiTip(
                    id = "sys_${q.hashCode()}_$index",
                    name = name,
                    district = district,
                    address = address,
                    gcjLat = gcj.lat,
                    gcjLng = gcj.lng
                )
            }
        }
    }

    if (merged.size < 4) {
        withTimeoutOrNull(2200L) {
            sortNearestFirst(merged, cityHint, kw, nearGcjLat, nearGcjLng)
        }
    }
    // Tips with the same name at roughly the same spot count as one
    val deduped = merged.distinctBy {
        "${it.name}_${(it.gcjLat * 1000).toInt()}_${(it.gcjLng * 1000).toInt()}"
    }
    return Result.success(deduped)
}

private suspend fun searchSysAddressesOnThread(context: Context, query: String): MutableList<Address>? =
    suspendCancellableCoroutine { cont ->
        // The blocking lookup runs on its own thread, so the caller's timeout can stop waiting for
        // it; a result that arrives after that is dropped.
        thread {
            try {
                @Suppress("DEPRECATION")
                val list = Geocoder(context, Locale.CHINA).getFromLocationName(query, 8)
                cont.resume(list)
            } catch (e: Exception) {
                cont.resume(null)
            }
        }
    }

private fun sortNearestFirst(
    merged: MutableList<AmapPoiTip>,
    cityHint: String,
    kw: String,
    nearGcjLat: Double,
    nearGcjLng: Double
) {
    // With 10 or more tips the order is left as is; otherwise tips are sorted nearest first by
    // planar degree distance.
    if (merged.size >= 10) return
    merged.sortBy {
        sqrt(
            ((it.gcjLat - nearGcjLat).pow(2) + (it.gcjLng - nearGcjLng).pow(2)).toFloat()
        )
    }
}
