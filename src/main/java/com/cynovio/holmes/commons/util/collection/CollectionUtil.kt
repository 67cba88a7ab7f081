/*
 * Null-tolerant helpers over collections, driven by Filter predicates and Transformer key
 * functions. find walks a collection and keeps the items the Filter accepts. Each findOne overload
 * builds on it, picking the first match or, given a Comparator, sorting the matches and taking one
 * end. The map, list and set builders pass each item through a Transformer and skip items whose
 * result is null. cloneCollection deep-copies by serializing to memory and reading back.
 */
package com.cynovio.holmes.commons.util.collection

import android.util.SparseArray
import com.cynovio.holmes.commons.util.CloningException
import com.cynovio.holmes.commons.util.function.Consumer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Collections

object CollectionUtil {
    @Suppress("MemberVisibilityCanBePrivate")
    var TAG = CollectionUtil::class.java.simpleName

    /**
     * Allocates a new list when given null and appends to it, so callers must keep the returned
     * list rather than the argument.
     */
    fun <T> addToList(list: MutableList<T>?, item: T): MutableList<T> {
        var localList = list

        if (localList == null) {
            localList = mutableListOf()
        }

        localList.add(item)

        return localList
    }

    fun clearIfNotEmpty(collection: MutableCollection<*>?) {
        collection?.clear()
    }

    // Deep copy through Java serialization
    @Throws(CloningException::class)
    fun <T : Serializable> cloneCollection(collection: Collection<T>): Collection<T> = try {
        // Every element and the collection class must be Serializable; otherwise writeObject
        // throws NotSerializableException, an IOException, which is rethrown as CloningException.
        val byteArrayOutputStream = ByteArrayOutputStream()
        ObjectOutputStream(byteArrayOutputStream).writeObject(collection)
        ObjectInputStream(ByteArrayInputStream(byteArrayOutputStream.toByteArray())).readObject() as Collection<T>
    } catch (ex: IOException) {
        throw CloningException("Cloning Failed", ex)
    } catch (ex: ClassNotFoundException) {
        throw CloningException("Cloning Failed", ex)
    }

    /**
     * Returns null if either argument is null; otherwise a new list of matching items in iteration
     * order, empty when none match.
     */
    fun <T> find(collection: Collection<T>?, filter: Filter<T>?): List<T>? {
        if (collection == null || filter == null) return null

        var list: MutableList<T> = mutableListOf()

        for (item in collection) {
            if (filter.shouldAdd(item)) {
                list = addToList(list, item)
            }
        }

        return list
    }

    fun <T> findOne(collection: Collection<T>?, filter: Filter<T>): T? = findOne(collection, filter, null)

    /**
     * With two or more matches and a comparator, the matches are sorted ascending and fromStart
     * picks the lowest, else the highest: matches 3, 1, 2 under natural order give 1 or 3.
     */
    @JvmOverloads
    fun <T> findOne(collection: Collection<T>?,
                    filter: Filter<T>?,
                    comparator: Comparator<T>?,
                    fromStart: Boolean = true): T? {
        val list = find(collection, filter)

        return if (list == null || list.isEmpty()) {
            null
        } else if (list.size == 1 || comparator == null) {
            getFirst(list)
        } else {
            // Sorts the fresh list from find, leaving the caller's collection untouched.
            Collections.sort(list, comparator)

            if (fromStart) getFirst(list) else list[list.size - 1]
        }
    }

    /**
     * Sorts the given list in place, so it must be mutable; returns null when it is empty.
     */
    fun <T> findOne(list: List<T>, comparator: Comparator<T>): T? {
        Collections.sort(list, comparator)

        return getFirst(list)
    }

    fun <T> forEach(array: SparseArray<T>, consumer: Consumer<T>) {
        for (i in 0 until array.size()) {
            consumer.accept(array.get(array.keyAt(i)))
        }
    }

    fun <T> getFirst(list: List<T>?): T? = if (list == null || list.isEmpty()) null else list[0]

    fun isEmpty(list: List<*>?): Boolean = list == null || list.isEmpty()

    fun isNotEmpty(list: List<*>?): Boolean = !isEmpty(list)

    /**
     * Groups items under their transformed key in input order; items with a null key are left out.
     */
    fun <T, V> toListMap(collection: Collection<V>, transformer: Transformer<T, V>): Map<T, List<V>> {
        val map = HashMap<T, MutableList<V>>()

        for (item in collection) {
            val key = transformer.transform(item)

            if (key == null) continue

            var list = map[key]
            if (list == null) {
                list = mutableListOf()
                map.put(key, list)
            }

            list.add(item)
        }

        return map
    }


    /**
     * Items sharing a key overwrite each other, so the last one wins.
     */
    fun <T, V> toMap(collection: Collection<V>, transformer: Transformer<T, V>): Map<T, V> {
        val map = HashMap<T, V>(collection.size)

        for (item in collection) {
            val key = transformer.transform(item)

            if (key == null) continue

            map.put(key, item)
        }

        return map
    }

    fun <T, V> transform(collection: Collection<V>, transformer: Transformer<T, V>): List<T> {
        val list = ArrayList<T>(collection.size)

        for (item in collection) {
            val key = transformer.transform(item)

            if (key == null) continue

            list.add(key)
        }

        return list
    }

    /**
     * Equal results collapse into one entry.
     */
    fun <T, V> transformToSet(collection: Collection<V>, transformer: Transformer<T, V>): Set<T> {
        val set = HashSet<T>()

        for (item in collection) {
            val key = transformer.transform(item)

            if (key == null) continue

            set.add(key)
        }

        return set
    }
}
