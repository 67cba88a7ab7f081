/*
 * Reports true when the URI's path names a missing or zero-length file. A URI without a path
 * counts as not empty.
 */
package com.cynovio.holmes.util

import android.net.Uri
import java.io.File

fun Uri.isFileEmpty(): Boolean {
    val imagePath = this.path
    if (imagePath != null) {
        val file = File(imagePath)
        return !file.exists() || file.length() == 0L
    }
    return false
}
