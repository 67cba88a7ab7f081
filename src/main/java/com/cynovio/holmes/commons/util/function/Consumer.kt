package com.cynovio.holmes.commons.util.function

/**
 * This is an implementation of the Consumer function available on Java 8+.
 */
@Suppress("KDocUnresolvedReference")
fun interface Consumer<T> {
    /**
     * Receives one value and returns nothing, so any result has to leave through side effects.
     */
    fun accept(t: T)
}
