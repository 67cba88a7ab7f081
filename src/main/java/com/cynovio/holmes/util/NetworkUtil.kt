/*
 * Helpers for OkHttp requests: encoding and media-type values, building URLs from a base plus a
 * MessageFormat pattern, turning cookies into a header string, spotting JSON responses, trimming a
 * trailing slash and parsing nullable URL strings into HttpUrl. The functions keep no state
 * between calls, but isContentJson reads MEDIA_TYPE_JSON, which callers may reassign.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.logs.Logger
import java.net.MalformedURLException
import java.net.URL
import java.text.MessageFormat
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Response

object NetworkUtil {

    private val TAG = NetworkUtil::class.java.simpleName

    var ENCODING_DEFAULT = "UTF-8"
        private set
    var MEDIA_TYPE_JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    var MEDIA_TYPE_JPEG = "image/jpeg"
        private set

    /**
     * The arguments fill the {0}, {1} placeholders in apiUrl, and the base is prepended as is. For
     * example, base plus "/api/x/{0}" with "7" gives base + "/api/x/7".
     */
    fun formatUrl(baseUrl: String, apiUrl: String, vararg arguments: String): String {
        return baseUrl.plus(MessageFormat.format(apiUrl, *arguments))
    }

    fun getCookiesToString(cookies: List<Cookie>): String {
        val builder = StringBuilder()
        for (cookie in cookies) {
            // Every pair ends with ";", including the last one, and an empty list yields "".
            builder.append(cookie.name()).append("=").append(cookie.value()).append(";")
        }
        return builder.toString()
    }

    fun isContentJson(response: Response): Boolean {
        val respContentType = response.header("Content-type")
        // Exact string equality, so a missing header or one that differs in charset, spacing or
        // case returns false.
        return MEDIA_TYPE_JSON!!.toString() == respContentType
    }


    fun cleanBaseUrl(baseUrl: String): String{
        // Only one slash is removed, so "a//" becomes "a/".
        if(baseUrl.isNotEmpty() && baseUrl.endsWith("/")){
            return baseUrl.substring(0, baseUrl.length - 1)
        }
        //If base url is last character is "/" then we'll remove it
        return baseUrl
    }

    fun getUrl(url: String?): HttpUrl? {
        try {
            return if (url != null && !url.isBlank())
                // Round-tripping through URL rejects malformed strings before they reach HttpUrl.parse.
                HttpUrl.parse(URL(url).toString())
            else
                null

        } catch (e: MalformedURLException) {
            // Malformed input is logged and turned into null rather than thrown.
            Logger.w(TAG, "Malformed URL $url")
            return null
        }

    }

}
