/*
 * Operations on reference data, coded Insert 1, Update 2 and Delete 3.
 */
package com.cynovio.holmes.model

enum class RefDataOperation private constructor(var intValue: Int) {
    Insert(1),
    Update(2),
    Delete(3)
}
