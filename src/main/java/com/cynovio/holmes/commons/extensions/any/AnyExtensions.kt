package com.cynovio.holmes.commons.extensions.any

/** The block's result for a non-null receiver, else null. */
inline fun <T : Any, R> T?.ifNotNull(block: (T) -> R): R? = if (this != null) block(this) else null

/** The block's result for a non-null value, else the default. */
inline fun <T : Any, R> ifNotNull(value: T?, default: R, block: (T) -> R): R = if (value != null) block(value) else default
