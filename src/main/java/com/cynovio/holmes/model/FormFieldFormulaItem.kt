/*
 * A serializable formula element, made of an integer type code and a nullable string value.
 */
package com.cynovio.holmes.model

import java.io.Serializable

class FormFieldFormulaItem : Serializable {
    val type: Int = 0
    val value: String? = null
}
