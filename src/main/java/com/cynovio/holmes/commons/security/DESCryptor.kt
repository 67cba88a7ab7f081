/*
 * encrypt and decrypt build a new cipher from the seed on every call, so one instance serves any
 * number of seeds. In decrypt, failures from bad Base64 or from the cipher, such as a padding
 * error, become null.
 */
package com.cynovio.holmes.commons.security

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * DES (ECB, PKCS5 padding), Base64 text; the key is the SHA-256 of the seed. The same seed and
 * value always give the same text, as the stored DB key needs.
 */
class DESCryptor : HolmesCryptor {

    override fun encrypt(seed: String?, value: String?): String? {
        value ?: return null
        // Kotlin's toByteArray uses UTF-8, and decrypt reads the bytes back as UTF-8.
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(value.toByteArray()))
    }

    override fun decrypt(seed: String?, value: String?): String? {
        value ?: return null
        return try {
            // Reverses encrypt: decodes the Base64, decrypts, then reads the bytes as text.
            String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.getDecoder().decode(value)))
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun cipher(mode: Int, seed: String?): Cipher {
        // DESKeySpec uses only the first 8 of the digest's 32 bytes.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest((seed ?: "").toByteArray())
        val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(keyBytes))
        return Cipher.getInstance("DES/ECB/PKCS5Padding").apply { init(mode, key) }
    }
}
