/*
 * Two options, Status and DueDate, carrying integer codes 0 and 1.
 */
package com.cynovio.holmes.model

enum class TaskMobileDueDate(val intValue: Int) {
    Status(0), DueDate(1)
}
