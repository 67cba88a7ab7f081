/*
 * Extra field kinds, coded 1 to 4, with upper-case string names.
 */
package com.cynovio.holmes.model

enum class ExtraFieldType constructor(val intValue: Int, val stringValue: String) {
    TEXT(1, "TEXT"),
    NUMBER(2, "NUMBER"),
    DATE(3, "DATE"),
    CHECK(4, "CHECK")
}
