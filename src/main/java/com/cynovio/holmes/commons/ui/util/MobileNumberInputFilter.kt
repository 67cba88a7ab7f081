/*
 * The whole resulting text is checked, so pastes and deletions follow the same rule as typing.
 */
package com.cynovio.holmes.commons.ui.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets through only an edit that leaves a mobile number: digits after an optional leading "+",
 * at most [maxLength] characters.
 */
class MobileNumberInputFilter(private val maxLength: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Builds the text as it would be after the edit. Typing "5" into "+12" gives "+125", which
        // passes; a "+" typed after a digit fails.
        val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString())
        // Null accepts the edit unchanged, and "" drops it.
        return if (result.length <= maxLength && NUMBER.matches(result)) null else ""
    }

    companion object {
        private val NUMBER = Regex("\\+?[0-9]*")
    }
}
