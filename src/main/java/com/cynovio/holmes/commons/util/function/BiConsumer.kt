package com.cynovio.holmes.commons.util.function

/**
 * This is an implementation of the BiConsumer function available on Java 8+.
 */
@Suppress("KDocUnresolvedReference")
fun interface BiConsumer<T, U> {
    /**
     * Receives both values and returns nothing, so any result has to leave through side effects.
     */
    fun accept(t: T, u: U)
}
