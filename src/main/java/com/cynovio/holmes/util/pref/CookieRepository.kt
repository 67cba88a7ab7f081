/*
 * Keeps cookies in preferences, one entry per cookie name holding its value, grouped under the
 * caller's key plus the "Cookie_" prefix. saveCookies writes entries, getCookies rebuilds cookies
 * from every entry of a group, and clearCookies empties that group.
 */
package com.cynovio.holmes.util.pref

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.presentation.LocationAwareApplication
import okhttp3.Cookie

@Suppress("unused", "UNUSED_PARAMETER", "UNCHECKED_CAST")
class CookieRepository : HolmesPreferences(LocationAwareApplication.getContext()) {
    companion object {
        private var PREFIX = "Cookie_"
    }

    private fun formatPrefName(key: String): String = "$PREFIX$key"

    fun clearCookies(key: String) {
        getEditor(formatPrefName(key)).clear().commit()
    }

    fun getCookies(key: String, host: String): List<Cookie> {
        val cookies = mutableListOf<Cookie>()
        (getSharedPreferences(formatPrefName(key)).all as Map<String, String>).entries.forEach { entry ->
            cookies.add(Cookie.Builder().apply {
                domain(host)
                name(entry.key)
                value(entry.value)
            }.build())
        }
        return cookies
    }

    fun saveCookies(key: String, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            saveStringPreference(formatPrefName(key), cookie.name(), cookie.value())
        }
    }
}
