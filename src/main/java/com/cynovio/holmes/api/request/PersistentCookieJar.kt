package com.cynovio.holmes.api.request

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.util.pref.CookieRepository
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.ArrayList
import java.util.HashMap

/**
 * A [CookieJar] implementation that persists cookies through [CookieRepository]
 * so they are restored on application (re) launch.
 * Cookies are also cached in memory, allowing repeated access without repeated preferences
 * access.
 * The received cookies are persisted each time [saveFromResponse] is called,
 * and removed when [clearCookies] is called.
 * No validation of the [Cookie.expiresAt] to auto-evict them is done here.
 */
class PersistentCookieJar private constructor() : CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return getCookies(url)
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        // broken web: if it's returning only 1 cookie,
        // it must have a value, otherwise don't save it
        if (newCookies.size == 1) {
            // With exactly one cookie, an empty value rejects the whole response before the cache
            // is touched.
            val firstCookie = newCookies.firstOrNull()
            if (firstCookie?.value() == null || firstCookie.value().isEmpty()) {
                Logger.w(TAG, "Web is returning a response cookie with no value")
                return
            }
        }

        val urlIdentifier = getUrlIdentifier(url)

        // Cookies are keyed by host and port, so different paths and schemes on the same host:port
        // share one list.
        var urlCookies: MutableList<Cookie>? = cookieCache[urlIdentifier]
        if (urlCookies == null) {
            urlCookies = ArrayList(repository.getCookies(urlIdentifier, url.host()))
            cookieCache[urlIdentifier] = urlCookies
        }

        // Remove all the null cookies.
        val cookiesToPersist = ArrayList<Cookie>()
        for (newCookie in newCookies) {
            if (newCookie != null) {
                cookiesToPersist.add(newCookie)
            }
        }

        // Let's update the on memory entries and overwrite those which already exists
        // or add them if they don't exist
        for (cookieToPersist in cookiesToPersist) {
            // Ignore the cookies which don't have any value.
            val value = cookieToPersist.value()
            if (value == null || value.isEmpty()) {
                continue
            }

            var cookieReplaceIndex = -1
            var i = 0
            val size = urlCookies.size
            while (i < size) {
                if (urlCookies[i].name() == cookieToPersist.name()) {
                    cookieReplaceIndex = i
                    break
                }
                i++
            }

            if (cookieReplaceIndex != -1) {
                urlCookies[cookieReplaceIndex] = cookieToPersist
            } else {
                urlCookies.add(cookieToPersist)
            }
        }

        // We also persist the list.
        repository.saveCookies(urlIdentifier, cookiesToPersist)
        Logger.d(TAG, "Saved cookies for: " + urlIdentifier + ", size: " + cookiesToPersist.size)
    }


    private fun getUrlIdentifier(url: HttpUrl): String {
        return url.host() + ":" + url.port()
    }

    /**
     * Clears only identifiers present in the cache; entries persisted in an earlier launch that
     * were never loaded here stay in the repository.
     */
    @Synchronized
    fun clearCookies() {
        val duration = DurationCalculator()
        duration.start()

        for (url in cookieCache.keys) {
            repository.clearCookies(url)
        }

        cookieCache.clear()
    }

    @Synchronized
    fun getCookies(url: HttpUrl): List<Cookie> {
        val urlIdentifier = getUrlIdentifier(url)

        var cookies: List<Cookie>? = cookieCache[urlIdentifier]
        if (cookies == null || cookies.isEmpty()) {
            // Repository results are returned without being put into the cache, so a cold key
            // reads preferences on every request until a response saves cookies.
            cookies = repository.getCookies(urlIdentifier,  url.host())
        }

        // Don't worry, we don't check that the cookies are expired
        return ArrayList(cookies)
    }

    companion object {

        private val TAG = PersistentCookieJar::class.java.simpleName

        /**
         * One shared instance so every client sees the same in-memory cache; access to the HashMap
         * is synchronized on the jar.
         */
        @get:JvmName("instance") val instance = PersistentCookieJar()

        fun getInstance(): PersistentCookieJar = instance
    }

    private val cookieCache: MutableMap<String, MutableList<Cookie>>

    private val repository = CookieRepository()

    init {
        cookieCache = HashMap<String, MutableList<Cookie>>()
    }

}
