/*
 * DESCryptor implements this; decrypt needs the same seed that encrypt used.
 */
package com.cynovio.holmes.commons.security

/**
 * Encrypts a value with a key made from a seed. Both give null when the value is null or the data
 * does not decrypt with that seed.
 */
interface HolmesCryptor {
    fun encrypt(seed: String?, value: String?): String?
    fun decrypt(seed: String?, value: String?): String?
}
