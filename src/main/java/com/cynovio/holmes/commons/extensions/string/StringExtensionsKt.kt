/*
 * Provides regex, HTML-entity, template and hex helpers for strings and Editable text. The
 * Editable helpers edit in place and return the same receiver so calls can chain, and
 * replaceMatches applies each hit through replace(IntRange). decodeHtmlEntities copies the text
 * between entity matches and decodes each entity with Android's Html.
 */
package com.cynovio.holmes.commons.extensions.string

import android.text.Editable
import java.util.NoSuchElementException

/**
 * Lazily matches from an ampersand to the nearest semicolon, so any text between them counts, e.g.
 * "& b;" in "a & b;".
 */
val REGEX_HTML_ENTITY = Regex("&[^;]+?;", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

val REGEX_WHITESPACE = Regex("\\s")

val REGEX_LOWER_CASE_LETTERS = Regex("[a-z]")

val WORD_SEPARATOR_REGEX = Regex("\\s+")

/**
 * True only when the one-character string matches the whole regex.
 */
fun Char.matches(regex: Regex) = regex.matches(toString())

/**
 * Deletes the character at [index].
 *
 * @param index the Index
 * @return this Editable
 */
fun <T : Editable> T.deleteCharAt(index: Int): T = this.apply {
    delete(index, index + 1)
}

/**
 * @see Matcher.replaceAll
 */
fun <T : Editable> T.replaceMatches(regex: Regex, replacement: CharSequence): T = replaceMatches(regex, { replacement })

/**
 * @see Matcher.replaceAll
 */
fun <T : Editable> T.replaceMatches(regex: Regex, replacement: (MatchResult) -> CharSequence): T {
    // Resumes scanning after each inserted replacement, so the inserted text is not matched again.
    var start = 0
    do {
        // Searches a fresh copy of the current text on each pass, so offsets include earlier
        // replacements.
        val replaced = regex.find(toString(), start)?.let { result ->
            val text = replacement(result)
            replace(result.range, text)
            // E.g. "b" in "abc" replaced by "XY" gives start 1+2=3; an empty match adds 1 so the
            // loop cannot stall at one position.
            start = result.range.first + text.length + if (result.range.isEmpty()) 1 else 0
            true
        }
    } while (replaced == true && start <= length)
    return this
}

/**
 * Alias replace
 * @see Editable.replace
 */
fun <T : Editable> T.replace(range: IntRange, replacement: CharSequence): T = this.apply {
    // Converts the inclusive range to the end-exclusive bounds Editable.replace expects.
    replace(range.start, range.endInclusive + 1, replacement.toString())
}

@Suppress("DEPRECATION")
fun String.decodeHtmlEntities(): String {
    // Returns the receiver unchanged when it holds no entity.
    var result: MatchResult? = REGEX_HTML_ENTITY.find(this) ?: return this

    var currentRange: IntRange

    val originalLength = this.length
    val builder = StringBuilder(originalLength)
    var copyStart = 0
    var copyEnd: Int

    do {
        currentRange = result!!.range
        copyEnd = currentRange.first
        builder.append(this, copyStart, copyEnd)
        val text = result!!.value
        // API 24+ uses the flagged fromHtml; older versions use the deprecated one-argument call,
        // hence the suppression.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            builder.append(android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_COMPACT or android.text.Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or android.text.Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or android.text.Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or android.text.Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or android.text.Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH).toString())
        } else {
            builder.append(android.text.Html.fromHtml(text).toString())
        }
        // Resume copying just past the entity; "a&amp;b" gives a match at 1..5, so copying resumes
        // at 6.
        copyStart = currentRange.last + 1

        // Matches come from the unmodified receiver, so their ranges stay valid as source indices.
        result = result!!.next()
    } while (result != null && copyStart < originalLength)

    if (copyStart < originalLength) {
        builder.append(this, copyStart, originalLength)
    }

    return builder.toString()
}

fun String.hexStringToByteArray(): ByteArray {
    // An odd trailing character is ignored, e.g. "ff0" yields the single byte -1; a non-hex pair
    // throws NumberFormatException.
    val hexPairs = length / 2

    val result = ByteArray(hexPairs)

    for (i in 0 until hexPairs) {
        val ui = i.toInt()
        val pair = substring(2 * ui, 2 * ui + 2)
        result[ui] = pair.toInt(16).toByte()
    }

    return result
}

fun String.namedFormat(args: Map<String, Any?>): String {
    // Substitutions run in order, so text inserted for one key can be rewritten by a later key; a
    // null value becomes "null".
    return args.entries.fold(this) { acc, next -> acc.replace("{${next.key}}", next.value.toString()) }
}

fun String.namedFormat(vararg args: Pair<String, Any?>): String {
    return args.fold(this) { acc, next -> acc.replace("{${next.first}}", next.second.toString()) }
}

@Throws(NoSuchElementException::class)
fun String.rangeOf(other: String, startIndex: Int = 0, ignoreCase: Boolean = false): IntRange {
    val index = indexOf(other, startIndex, ignoreCase)
    if (index == -1) throw NoSuchElementException("Cannot find $other in $this")
    // End-exclusive, e.g. "hello".rangeOf("ll") is 2..3.
    return index until (index + other.length)
}

/**
 * Emits lowercase two-digit pairs, matching what hexStringToByteArray parses.
 */
fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
