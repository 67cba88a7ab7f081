/*
 * Model for a field whose value is a random code drawn from a fixed alphabet.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.model.repo.FormField

import java.security.SecureRandom
import kotlin.math.abs

class RandomCodeGeneratorWidgetModel(formField: FormField,
                                     disabled: Boolean,
                                     taskScreen: String)
    : EditableFormWidgetModel(formField, disabled, taskScreen) {
    companion object {
        val hashCode = RandomCodeGeneratorWidgetModel::class.hashCode()
    }

    override fun hashCode(): Int = hashCode

    /**
     * The alphabet has 32 characters, and generateCode indexes into it by byte value modulo that
     * length.
     */
    private val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Generate code using Secured random and code characters
     */
    fun generateCode(): String? {
        val random: SecureRandom = SecureRandom()
        val maxLength: Int? = formField.metadata?.maxLength
        // Without a maxLength in the field metadata, no code is made and null is returned.
        // Otherwise the code has exactly maxLength characters.
        if (maxLength != null) {
            val bytes = ByteArray(maxLength)
            random.nextBytes(bytes)
            val stringBuilder = StringBuilder()
            bytes.map {
                // Bytes range from -128 to 127, and abs then modulo 32 gives 0 to 31; for example,
                // byte -128 gives 128 % 32 = 0, which is 'A'.
                abs(it.toInt()) % CODE_CHARACTERS.length
            }.forEach { index ->
                stringBuilder.append(CODE_CHARACTERS[index])
            }
            return stringBuilder.toString()
        }
        return null
    }
}
