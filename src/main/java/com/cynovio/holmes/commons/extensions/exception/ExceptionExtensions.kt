/*
 * Turns a Throwable into text: its class name, its message with a class-name fallback, or its
 * printed stack trace.
 */
package com.cynovio.holmes.commons.extensions.exception

import java.io.PrintWriter
import java.io.StringWriter

val Throwable.className: String get() = this::class.java.name

/**
 * Prints the trace into a StringWriter and returns the buffered text; `use` closes both writers
 * afterwards.
 */
val Throwable.stackTraceString: String
    get() = StringWriter().use { sw -> PrintWriter(sw).use { pw -> this.printStackTrace(pw) };sw.toString() }

fun Throwable.messageOrClassname(): String = this.message ?: this.className

@JvmName("stackTraceStringOf")
fun Throwable.getStackTraceString(): String = stackTraceString
