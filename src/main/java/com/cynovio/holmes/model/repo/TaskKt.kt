/*
 * Formats a collection of tasks as one bracketed, comma-separated string made of each task's own
 * log form.
 */
@file:JvmName("TaskKt")

package com.cynovio.holmes.model.repo

fun Collection<Task>.toLogString() : String {
    return "[${this.joinToString(separator = ",") { it.toLogString() }}]"
}
