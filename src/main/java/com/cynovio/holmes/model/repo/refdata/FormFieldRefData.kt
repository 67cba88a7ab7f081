/*
 * A Serializable holder for one form field's chosen reference value.
 */
package com.cynovio.holmes.model.repo.refdata

import java.io.Serializable

class FormFieldRefData: Serializable {
    var value: String? = null
    var valueId: String? = null
    var rowId: String? = null
    var isSingleValue: Boolean = false
}
