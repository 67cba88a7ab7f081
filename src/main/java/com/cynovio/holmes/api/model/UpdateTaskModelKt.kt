/*
 * Joins each task's log string with commas inside brackets; an empty collection gives "[]".
 */
@file:JvmName("UpdateTaskModelKt")

package com.cynovio.holmes.api.model

fun Collection<UpdateTaskModel>.toLogString(): String = "[${joinToString(",") { it.toLogString() }}]"
