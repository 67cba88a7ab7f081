/*
 * Audit granularity levels, coded as 0 for None, 1 for Task and 2 for Field.
 */
package com.cynovio.holmes.model

enum class AuditLevel constructor(val intValue: Int) {
    None(0),
    Task(1),
    Field(2)
}
