/*
 * Predicate that decides which items CollectionUtil.find keeps.
 */
package com.cynovio.holmes.commons.util.collection

interface Filter<T> {
    fun shouldAdd(item: T): Boolean
}
