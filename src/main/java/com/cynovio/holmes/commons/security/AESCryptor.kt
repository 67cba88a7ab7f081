/*
 * Both methods give null for a null value. The key is made once per instance from secret, so every
 * call on one instance shares it. Neither method decrypts.
 */
package com.cynovio.holmes.commons.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128 with a key made from [secret] (SHA-256, first 16 bytes), for credentials sent to the
 * server. encryptSimple is deterministic (ECB), so stored values can be compared; encrypt uses CBC
 * with a random IV put before the data, in URL-safe Base64.
 */
class AESCryptor(secret: String = DEFAULT_SECRET) {

    /**
     * Any secret yields a 32-byte digest; keeping 16 bytes selects AES-128.
     */
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).copyOf(16), "AES")

    fun encryptSimple(value: String?): String? {
        value ?: return null
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        // Uses standard padded Base64, unlike encrypt. A 5-byte value pads to one 16-byte block,
        // which is 24 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.toByteArray()))
    }

    fun encrypt(value: String?): String? {
        value ?: return null
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        // The IV's 16 bytes come before the ciphertext. A 5-byte value gives 32 bytes, which is 43
        // characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(iv + cipher.doFinal(value.toByteArray()))
    }

    companion object {
        const val DEFAULT_SECRET = "holmes-credentials"
    }
}
