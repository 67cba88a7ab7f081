/*
 * A serializable formula: an expression string and its equation items, both nullable.
 */
package com.cynovio.holmes.model

import java.io.Serializable

class FormFieldFormula : Serializable {
    val expression: String? = null
    val equation: Collection<FormFieldFormulaItem>? = null

}
