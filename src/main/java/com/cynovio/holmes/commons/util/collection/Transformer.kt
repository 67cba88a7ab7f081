/*
 * Maps a V to a T, or to null, which callers treat as no result.
 */
package com.cynovio.holmes.commons.util.collection

interface Transformer<T, V> {
    fun transform(`object`: V): T?
}
