@file:JvmName("FileUtilKt")

package com.cynovio.holmes.commons.extensions.file

import android.util.Base64
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Returns the file extension or null if the file does not have an extension.
 *
 * @param withDotPrefix Whether or not to include the leading dot in the extension or not.
 */
fun File.getFileExtension(withDotPrefix: Boolean = false) = if (!name.contains(".")) null else FileUtil.getFileExtension(name, withDotPrefix)

/**
 * Returns true if the file matches the specified checksum, false otherwise.
 *
 * @param checkString the checksum to validate against.
 * @param messageDigest the message digest to hash the file with.
 */
fun File.validate(checkString: String, messageDigest: MessageDigest): Boolean {
    // Throws if the file is missing or unreadable, before any hashing.
    val inputStream = BufferedInputStream(FileInputStream(this))
    inputStream.use {
        val data = ByteArray(1024)
        // Reads in 1024-byte chunks, hashing only the bytes actually read.
        var read = inputStream.read(data)
        while (read != -1) {
            messageDigest.update(data, 0, read)
            read = inputStream.read(data)
        }
    }

    // digest() resets the MessageDigest, so the same instance can be reused afterwards. The result
    // is compared as unwrapped Base64, not hex.
    val fileChecksum = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP)
    // The comparison is exact and case-sensitive, and checkString itself is not trimmed.
    return checkString == fileChecksum.trim()
}

/**
 * Returns true if the file matches the specified SHA-1 checksum, false otherwise.
 *
 * @param checkString the checksum to validate against.
 */
fun File.validateSha1(checkString: String): Boolean = validate(checkString, MessageDigest.getInstance("SHA-1"))

/**
 * Returns true if the file matches the specified SHA-512 checksum, false otherwise.
 *
 * @param checkString the checksum to validate against.
 */
fun File.validateSha512(checkString: String): Boolean = validate(checkString, MessageDigest.getInstance("SHA-512"))
