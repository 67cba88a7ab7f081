/*
 * Trims characters up to and including space from both ends, tolerating null input.
 */
package com.cynovio.holmes.commons.util

object StringUtils {

    fun trim(str: String?): String? {
        return str?.trim { it <= ' ' }
    }

    fun trimToEmpty(str: String?): String {
        return trim(str).orIfEmpty("")
    }

}
