package com.cynovio.holmes.service.intent

import android.content.Intent

// The enum is stored under a key derived from its class name
inline fun <reified T : Enum<T>> Intent.putEnumExtra(victim: T): Intent {
    // Only one value per enum type fits in an intent, because the key is the class name.
    this.putExtra(T::class.java.name, victim)
    return this
}

inline fun <reified T : Enum<T>> Intent.getEnumExtra(): T {
    // Casts without checking; a missing extra gives null and makes this non-null return throw.
    return getSerializableExtra(T::class.java.name) as T
}
