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
        // Stores every cookie as received, replacing any stored cookie with the same name, domain
        // and path.
        for (cookie in cookies) {
            this.cookies.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() && it.path() == cookie.path() }
            this.cookies.add(cookie)
        }
    }
}
