/*
 * Inverts a sort direction; the when covers both enum entries exhaustively.
 */
@file:JvmName("TaskListSortTypeKt")

package com.cynovio.holmes.model

fun TaskListSortType.not(): TaskListSortType =
    when (this) {
        TaskListSortType.ASCENDING -> TaskListSortType.DESCENDING
        TaskListSortType.DESCENDING -> TaskListSortType.ASCENDING
    }
