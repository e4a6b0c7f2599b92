/*
 * Geocodes a query with the platform Geocoder in Chinese locale, returning at most eight
 * addresses, or null if it throws.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.location.Address
import android.location.Geocoder

import java.util.Locale

suspend fun searchSysAddresses(context: Context, q: String): List<Address>? =
    runCatching { Geocoder(context, Locale.CHINA).getFromLocationName(q, 8) }.getOrNull()
