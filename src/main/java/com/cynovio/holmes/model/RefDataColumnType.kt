/*
 * Column kinds for reference data, each with an integer code and a name.
 */
package com.cynovio.holmes.model

enum class RefDataColumnType private constructor(var intValue: Int, var stringValue: String) {
    Text(1, "Text"),
    Numeric(2, "Numeric"),
    Date(3, "Date"),
    Table(4, "Table")
}
