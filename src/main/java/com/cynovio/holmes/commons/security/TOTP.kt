/*
 * Holds only the digit count, so one instance serves any secret, algorithm and step.
 */
package com.cynovio.holmes.commons.security

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Time-based one-time codes (RFC 6238) of [digits] digits.
 */
class TOTP(private val digits: Int) {

    /**
     * The code for the time step holding [timeMillis]; [secret] is the key's text, [algorithm] a
     * Mac name such as "HmacSHA1".
     */
    fun generateCurrentNumber(timeMillis: Long, secret: String, algorithm: String, timeStepSeconds: Long): String {
        // With a 30-second step, timeMillis 95,000 gives counter 3, so the code changes once per
        // step.
        val counter = timeMillis / 1000 / timeStepSeconds
        val mac = Mac.getInstance(algorithm).apply { init(SecretKeySpec(secret.toByteArray(), algorithm)) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // The low 4 bits of the last byte choose where a 4-byte window starts; clearing the top
        // bit keeps it non-negative.
        val offset = hash[hash.size - 1].toInt() and 0xf
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        var modulus = 1L
        repeat(digits) { modulus *= 10 }
        // With 6 digits, 1,234,567 gives 234567, and 42 is padded to 000042.
        return (binary % modulus).toString().padStart(digits, '0')
    }
}
