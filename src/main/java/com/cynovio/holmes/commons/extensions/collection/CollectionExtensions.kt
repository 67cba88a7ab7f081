/*
 * Helpers that treat plain lists as queues, build maps of lists, walk SparseArrays and compare
 * collections with or without order.
 */
package com.cynovio.holmes.commons.extensions.collection

import android.util.SparseArray

/** What enqueue does with an item the queue already holds. */
enum class DuplicateResolution { Allow, Deny }

/**
 * Deny makes insertion set-like: enqueue([a,b], b, Deny) leaves [a,b], while Allow gives [a,b,b].
 * The check is a linear search.
 */
fun <T> enqueue(queue: MutableList<T>, item: T, resolution: DuplicateResolution) {
    if (resolution == DuplicateResolution.Deny && item in queue) return
    queue.add(item)
}

/** Takes the first item off the queue; null when it is empty. */
fun <T> dequeue(queue: MutableList<T>): T? = if (queue.isEmpty()) null else queue.removeAt(0)

/** Adds the value to the list under the key. */
@Suppress("UNCHECKED_CAST")
fun <K, V> put(map: MutableMap<K, in MutableList<V>>, key: K, value: V) {
    // Stores a new list each time instead of adding in place: under [1], adding 2 stores a fresh
    // [1,2], and the old list is left untouched.
    map[key] = ((map[key] as List<V>?).orEmpty() + value).toMutableList()
}

/** Adds the item to the list under the key. */
fun <T> SparseArray<MutableList<T>>.put(key: Int, item: T) {
    (get(key) ?: mutableListOf<T>().also { put(key, it) }).add(item)
}

/**
 * Visits entries in index order, which SparseArray keeps sorted by key.
 */
inline fun <T> SparseArray<T>.forEach(action: (Int, T) -> Unit) {
    for (i in 0 until size()) action(keyAt(i), valueAt(i))
}

/** The values in key order. */
fun <T> SparseArray<T>.toList(): List<T> = List(size()) { valueAt(it) }

/** Same items, in any order. */
fun <T> List<T>.isSameAs(other: List<T>): Boolean = isSameAs(this, other, true)

/** Same items, in any order when ignoreOrder; two nulls are the same. */
fun <T> isSameAs(first: Collection<T>?, second: Collection<T>?, ignoreOrder: Boolean): Boolean = when {
    first == null || second == null -> first == second
    first.size != second.size -> false
    // Counts each item so duplicates matter: [a,a,b] and [a,b,b] have the same size but are not
    // the same.
    ignoreOrder -> first.groupingBy { it }.eachCount() == second.groupingBy { it }.eachCount()
    else -> first.toList() == second.toList()
}
