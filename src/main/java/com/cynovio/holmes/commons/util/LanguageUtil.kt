/*
 * Builds simple English past-tense forms and capitalises words with regex-based rules. toPastTense
 * lowercases the verb, then applies the first rule that fits: add "d", swap "y" for "ied", double
 * the last consonant, or add "ed".
 */
package com.cynovio.holmes.commons.util

import java.util.regex.Pattern

object LanguageUtil {

    private val ENDS_WITH_CONSONANT_PLUS_Y = Pattern.compile(".*[^aieou]y")
    /**
     * matches() needs the whole string to fit, so this rule only fires on three-letter
     * consonant-vowel-consonant words.
     */
    private val ENDS_WITH_ONE_VOWEL_PLUS_CONSONANT_NOT_Y_NOR_W = Pattern.compile("[^aeiou][aeiou][^aieouyw]")

    private fun getLastLetter(verb: String): String {
        return "" + verb.get(verb.length - 1)
    }

    private fun removeLastLetter(capStr: String): String {
        return capStr.substring(0, capStr.length - 1)
    }

    fun capitalizeWord(word: String): String {
        return word.substring(0, 1).toUpperCase() + word.substring(1)
    }

    fun toPastTense(verb: String): String {
        val capitalizedVerb = verb.toLowerCase()
        // For example, "Bake" gives "baked".
        if (capitalizedVerb.endsWith("e")) return "${capitalizedVerb}d"
        // For example, "try" gives "tried". "play" has a vowel before y, so it falls through to
        // "played".
        if (ENDS_WITH_CONSONANT_PLUS_Y.matcher(capitalizedVerb).matches()) return "${removeLastLetter(capitalizedVerb)}ied"
        // For example, "rob" gives "robbed". A four-letter word such as "stop" does not match and
        // gets plain "ed".
        if (ENDS_WITH_ONE_VOWEL_PLUS_CONSONANT_NOT_Y_NOR_W.matcher(capitalizedVerb).matches()) return "$capitalizedVerb${getLastLetter(capitalizedVerb)}ed"
        return "${capitalizedVerb}ed"
    }
}
