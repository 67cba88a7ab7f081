/*
 * Runs the block against a StringBuilder2 seeded with str and returns the built text.
 */
package com.cynovio.holmes.commons.util

fun stringBuilder(str: String = "", init: StringBuilder2.() -> Unit): String {
    return StringBuilder2(str).apply(init).toString()
}
