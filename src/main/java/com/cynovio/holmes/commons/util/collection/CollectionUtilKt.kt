@file:JvmName("CollectionUtilKt")

package com.cynovio.holmes.commons.util.collection

// Adds the value to the key's list and returns a copy of the list as it was before
fun <K, E> MutableMap<K, MutableList<E>>.put(key: K, value: E): List<E> {
    var oldList: List<E>? = null
    val currentList = this[key]
    if (currentList != null) {
        oldList = ArrayList(currentList)
    }

    if (this[key] == null) {
        this.put(key, mutableListOf(value))
    } else {
        this[key]!!.add(value)
    }
    return oldList ?: emptyList()
}
