/*
 * Loads the icon font from the app assets on the first call and caches it. The lock on the cache
 * stops two threads from loading it at the same time.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.graphics.Typeface
import java.util.Hashtable

object TypeFaces {

    private var fontAwesomeAsset = "fontawesome-webfont.ttf"
    private val cache = Hashtable<String, Typeface>()

    fun getFontAwesome(c: Context): Typeface? {
        synchronized(cache) {
            if (!cache.containsKey(fontAwesomeAsset)) {
                val t = Typeface.createFromAsset(c.assets, fontAwesomeAsset)
                cache.put(fontAwesomeAsset, t)
            }
            return cache[fontAwesomeAsset]
        }
    }

}
