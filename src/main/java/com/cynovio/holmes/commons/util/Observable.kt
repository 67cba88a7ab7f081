/*
 * Holds one nullable value and notifies every registered observer when the setter changes it to an
 * unequal value; equal assignments are ignored. Observers are keyed, so adding under an existing
 * key replaces the old observer. Equality and hashCode follow the current value, and isDirty
 * compares that value with the constructor value.
 */
package com.cynovio.holmes.commons.util

class Observable<T>(private val initial: T? = null) {
    private val observers = mutableMapOf<Any, (newValue: T?) -> Unit>()

    var value: T? = initial
        set(newValue) {
            if (value == newValue) return
            field = newValue
            // The field is assigned before notifying, so an observer that reads value sees the new
            // one.
            observers.forEach {
                it.value.invoke(newValue)
            }
        }

    fun addObserver(key: Any, observer: (newValue: T?) -> Unit) {
        observers[key] = observer
    }

    override fun equals(other: Any?): Boolean = other is Observable<*> && other.value == value

    override fun hashCode(): Int = value?.hashCode() ?: 0

    /**
     * If the current value is different from the initial value
     */
    fun isDirty(): Boolean = value != initial

    fun removeObserver(key: Any) {
        observers.remove(key)
    }

    fun removeObserver(observer: (newValue: T?) -> Unit) {
        // Matches by function equality and removes only the first entry found for that lambda.
        observers.entries.find { it.value == observer }?.let {
            removeObserver(it.key)
        }
    }

    override fun toString(): String = "$value"
}
