/*
 * Collects text in a wrapped StringBuilder; inside a receiver block, unary plus appends a String
 * directly or any other value through its toString().
 */
package com.cynovio.holmes.commons.util

class StringBuilder2(str: String = "") {

    private val builder = if (str.isNotEmpty()) StringBuilder(str) else StringBuilder()

    override fun toString(): String {
        return builder.toString()
    }

    operator fun String.unaryPlus() {
        builder.append(this)
    }

    operator fun Any.unaryPlus() {
        this.toString().unaryPlus()
    }

}
