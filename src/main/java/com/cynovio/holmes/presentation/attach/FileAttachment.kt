package com.cynovio.holmes.presentation.attach

import com.cynovio.holmes.domain.model.LatLongGeolocation
import java.io.File

/**
 * A file received for attachment: its private copy, the name it came with, where it was taken
 * and its mime type.
 */
class FileAttachment(
        val file: File?,
        val originalFilename: String,
        val originalLocation: LatLongGeolocation?,
        val mimeType: String? = null)
