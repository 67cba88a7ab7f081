/*
 * Binds values to an SQLiteStatement according to their runtime type. Int, Float and Boolean are
 * widened, with Boolean stored as 1 or 0, and null or unsupported types bind NULL; the vararg form
 * binds each value at consecutive positions.
 */
package com.cynovio.holmes.commons.util

import android.database.sqlite.SQLiteStatement

fun <T> SQLiteStatement.bindVal(index: Int, value: T) {
    val performBinding: (T) -> Unit = when(value) {
        null -> { _ ->
            bindNull(index)
        }
        is Int -> { _ ->
            bindLong(index, value.toLong())
        }
        is Long -> { _ ->
            bindLong(index, value)
        }
        is Float -> { _ ->
            bindDouble(index, value.toDouble())
        }
        is Double -> { _ ->
            bindDouble(index, value)
        }
        is String -> { _ ->
            bindString(index, value)
        }
        is Boolean -> { _ ->
            bindLong(index, if (value) 1L else 0L)
        }
        else -> { _ ->
            bindNull(index)
        }
    }
    performBinding(value)
}

/**
 * A call with exactly an Int and one other argument resolves to the indexed overload above, not
 * this one.
 */
fun <T> SQLiteStatement.bindVal(vararg values: T) {
    // SQLite bind indices start at 1
    var index = 0
    for (value in values) {
        // Pre-increment starts at 1, so bindVal("a", 5) binds "a" at 1 and 5 at 2.
        bindVal(++index, value)
    }
}
