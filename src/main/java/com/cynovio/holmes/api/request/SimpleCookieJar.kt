package com.cynovio.holmes.api.request

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Keeps every received cookie in memory and sends those that match the url of each request.
class SimpleCookieJar : CookieJar {
    private val cookies = ArrayList<Cookie>()
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are skipped here and kept in the list; matches(url) applies OkHttp's
        // domain, path and secure rules.
        return cookies.filter { it.expiresAt() > now && it.matches(url) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Appends every cookie as received, so a cookie with the same name is stored again rather
        // than replaced.
        this.cookies.addAll(cookies)
    }
}
