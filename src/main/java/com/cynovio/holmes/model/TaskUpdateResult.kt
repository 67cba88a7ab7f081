/*
 * Outcome codes for a task update, each with an integer code and display string; lookups return
 * null on no match.
 */
package com.cynovio.holmes.model

enum class TaskUpdateResult(val intValue: Int, val stringValue: String) {
    Forbidden(0, "Forbidden"),
    Locked(1, "Locked"),
    NoChange(2, "No Change"),
    Success(3, "Success"),
    Duplicate(4, "Duplicate"),
    Failed(5, "Failed");

    companion object {
        fun findByValue(intValue: Int): TaskUpdateResult? =
            values().firstOrNull { it.intValue == intValue }

        /**
         * NoChange's string contains a space, so "NoChange" finds nothing.
         */
        fun findByString(value: String): TaskUpdateResult? =
            values().firstOrNull { it.stringValue == value }
    }
}
