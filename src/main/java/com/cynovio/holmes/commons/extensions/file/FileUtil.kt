/*
 * Extracts a lower-cased file extension from a name, starting at the first dot.
 */
package com.cynovio.holmes.commons.extensions.file

object FileUtil {

    @JvmOverloads
    fun getFileExtension(file_name: String?, withDotPrefix: Boolean = false): String? {
        return when {
            // A null name or a name without a dot yields null; for example "a.tar.GZ" gives
            // "tar.gz", or ".tar.gz" with withDotPrefix.
            file_name == null || !file_name.contains(".") -> null
            else -> file_name.run { when { withDotPrefix -> substring(file_name.indexOf('.'), length);else -> substring(file_name.indexOf('.') + 1, length) } }.toLowerCase()
        }
    }
}
