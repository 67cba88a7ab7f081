/*
 * Yields default when the receiver is null or empty, otherwise the receiver itself.
 */
package com.cynovio.holmes.commons.util

fun String?.orIfEmpty(default: String) = if(isNullOrEmpty()) default else this
