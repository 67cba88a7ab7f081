/*
 * Pins the behaviour of three crypto helpers. DESCryptor encrypts deterministically for a given
 * seed and returns null for bad input or the wrong seed. AESCryptor's encryptSimple is
 * deterministic for a given key, while encrypt gives a different output each time. TOTP gives
 * fixed codes for given times and digit counts.
 */
package com.cynovio.holmes.commons.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CryptorTest {

    @Test
    fun desRoundTripIsStableAndFailsWithAnotherSeed() {
        val cryptor: HolmesCryptor = DESCryptor()
        val encrypted = cryptor.encrypt("https://tenant.example", "s3cret!")
        assertNotEquals("s3cret!", encrypted)
        // A second instance gives the same ciphertext, so the output depends only on the seed and
        // the text.
        assertEquals(encrypted, DESCryptor().encrypt("https://tenant.example", "s3cret!"))
        assertEquals("s3cret!", cryptor.decrypt("https://tenant.example", encrypted))
        assertNull(cryptor.decrypt("https://tenant.example", "not base64 !"))
        // Decrypting with another seed yields null rather than wrong text or an exception.
        assertNull(cryptor.decrypt("https://other.example", encrypted))
        assertNull(cryptor.encrypt("seed", null))
    }

    @Test
    fun aesSimpleIsDeterministicAndEncryptIsSalted() {
        val aes = AESCryptor()
        assertEquals(aes.encryptSimple("agent"), AESCryptor().encryptSimple("agent"))
        assertNotEquals(aes.encryptSimple("agent"), AESCryptor("other").encryptSimple("agent"))
        // Two encrypts of the same text differ, so encrypt's outputs cannot be compared for
        // equality the way encryptSimple's can.
        assertNotEquals(aes.encrypt("agent"), aes.encrypt("agent"))
        assertNull(aes.encryptSimple(null))
    }

    @Test
    fun totpMatchesRfc6238Vectors() {
        val totp = TOTP(8)
        val key = "12345678901234567890"
        // At 59 000 ms with a 30 s step the counter is 59 / 30 = 1, and the 8-digit code for that
        // counter is checked.
        assertEquals("94287082", totp.generateCurrentNumber(59_000L, key, "HmacSHA1", 30))
        assertEquals("07081804", totp.generateCurrentNumber(1_111_111_109_000L, key, "HmacSHA1", 30))
        // The same moment with 6 digits gives the last six digits of the 8-digit code above.
        assertEquals("081804", TOTP(6).generateCurrentNumber(1_111_111_109_000L, key, "HmacSHA1", 30))
    }
}
