/*
 * Audit detail levels, each carrying an integer code from 0 to 3.
 */
package com.cynovio.holmes.api.model

enum class AuditLevel(val value: Int) {
    None(0),
    Task(1),
    Field(2),
    All(3),
}
