/*
 * Two priorities, each with an integer code and a string name; lookups return null rather than a
 * default.
 */
package com.cynovio.holmes.model

/** 
 * Available predefined task priority.
 */
enum class TaskPriority(val intValue: Int, val stringValue: String) {
    HighPriority(0, "HighPriority"),
    NormalPriority(1, "NormalPriority");

    companion object {
        fun findByValue(intValue: Int): TaskPriority? =
            values().firstOrNull { it.intValue == intValue }

        /**
         * Matching is exact and case-sensitive.
         */
        fun findByValue(value: String): TaskPriority? =
            values().firstOrNull { it.stringValue == value }
    }
}
