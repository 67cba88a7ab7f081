/*
 * Extension helpers that bind Kotlin values to a Statement's parameters, storing Int as long,
 * Float as double and Boolean as 1 or 0.
 */
package com.cynovio.holmes.dao

/**
 * Binds one value at the caller's index as given; a type outside the listed ones binds NULL rather
 * than throwing.
 */
fun <T> Statement.bindVal(index: Int, o: T?) = when (o) {
    null -> bindNull(index)
    is Int -> bindLong(index, o.toLong())
    is Long -> bindLong(index, o)
    is Float -> bindDouble(index, o.toDouble())
    is Double -> bindDouble(index, o)
    is String -> bindString(index, o)
    is Boolean -> bindLong(index, if(o){1}else{0})
    else -> bindNull(index)
}

/**
 * Binds each value at its position plus one, because statement parameters start at 1: bindAll("a",
 * 5) binds "a" at 1 and 5 at 2.
 */
fun <T> Statement.bindAll(vararg values: T?) {
    values.forEachIndexed { index, any ->
        when (any){
            // These branches map each type exactly as bindVal does, so both helpers store the same
            // value the same way.
            null -> bindNull(index+1)
            is Int -> bindLong(index+1, any.toLong())
            is Long -> bindLong(index+1, any)
            is Float -> bindDouble(index+1, any.toDouble())
            is Double -> bindDouble(index+1, any)
            is String -> bindString(index+1, any)
            is Boolean -> bindLong(index+1, if(any){1}else{0})
            else -> bindNull(index+1)
        }
    }
}
